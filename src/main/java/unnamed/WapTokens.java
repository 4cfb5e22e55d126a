/*
 * Maps WV-CSP element names, attribute starts and common values to WBXML token numbers, and builds
 * a parser from them. The tag pages are plain arrays where position alone gives the token, so
 * inserting or removing an entry shifts every later token on that page. Empty strings keep the
 * numbering across unused slots; the parser rejects them as unknown tags.
 */
package unnamed;

/**
 * WV-CSP 1.2 WBXML token tables. Pages 0 to 10 are tag code pages (index i is token i + 5, an empty
 * slot has no tag), page 11 the attribute starts and page 12 the EXT_T_0 common values.
 */
public final class WapTokens {

	/**
	 * Page 0 holds the common elements shared by most messages: session and transaction wrappers,
	 * results, users, and contact and group lists. E.g. "WV-CSP-Message" is index 4, so its token
	 * is 0x09, or 0x49 with the content bit.
	 */
	public static final String[] tokenPage0 = {
		"Acceptance", "AddList", "AddNickList", "SName", "WV-CSP-Message", "ClientID", "Code",
		"ContactList", "ContentData", "ContentEncoding", "ContentSize", "ContentType", "DateTime",
		"Description", "DetailedResult", "EntityList", "Group", "GroupID", "GroupList", "InUse", "Logo",
		"MessageCount", "MessageID", "MessageURI", "MSISDN", "Name", "NickList", "NickName", "Poll",
		"Presence", "PresenceSubList", "PresenceValue", "Property", "Qualifier", "Recipient",
		"RemoveList", "RemoveNickList", "Result", "ScreenName", "Sender", "Session", "SessionDescriptor",
		"SessionID", "SessionType", "Status", "Transaction", "TransactionContent",
		"TransactionDescriptor", "TransactionID", "TransactionMode", "URL", "URLList", "User", "UserID",
		"UserList", "Validity", "Value"
	};

	/**
	 * Page 1 holds session and service requests and responses such as login, logout, keep-alive,
	 * capability, search and invite. E.g. "Login-Request" is index 24, token 29 (0x1D), written as
	 * SWITCH_PAGE 0x00 0x01 and then 0x5D when it has content. The empty string at index 48 (token
	 * 0x35) has no tag.
	 */
	public static final String[] tokenPage1 = {
		"AllFunctions", "AllFunctionsRequest", "CancelInvite-Request", "CancelInviteUser-Request",
		"Capability", "CapabilityList", "CapabilityRequest", "ClientCapability-Request",
		"ClientCapability-Response", "DigestBytes", "DigestSchema", "Disconnect", "Functions",
		"GetSPInfo-Request", "GetSPInfo-Response", "InviteID", "InviteNote", "Invite-Request",
		"Invite-Response", "InviteType", "InviteUser-Request", "InviteUser-Response",
		"KeepAlive-Request", "KeepAliveTime", "Login-Request", "Login-Response", "Logout-Request",
		"Nonce", "Password", "Polling-Request", "ResponseNote", "SearchElement", "SearchFindings",
		"SearchID", "SearchIndex", "SearchLimit", "KeepAlive-Response", "SearchPairList",
		"Search-Request", "Search-Response", "SearchResult", "Service-Request", "Service-Response",
		"SessionCookie", "StopSearch-Request", "TimeToLive", "SearchString", "CompletionFlag", "",
		"ReceiveList", "VerifyID-Request", "Extended-Request", "Extended-Response",
		"AgreedCapabilityList", "Extended-Data", "OtherServer", "PresenceAttributeNSName",
		"SessionNSName", "TransactionNSName"
	};

	/**
	 * Page 2 holds short feature and function codes used inside capability and service lists.
	 */
	public static final String[] tokenPage2 = {
		"ADDGM", "AttListFunc", "BLENT", "CAAUT", "CAINV", "CALI", "CCLI", "ContListFunc", "CREAG",
		"DALI", "DCLI", "DELGR", "FundamentalFeat", "FWMSG", "GALS", "GCLI", "GETGM", "GETGP", "GETLM",
		"GETM", "GETPR", "GETSPI", "GETWL", "GLBLU", "GRCHN", "GroupAuthFunc", "GroupFeat",
		"GroupMgmtFunc", "GroupUseFunc", "IMAuthFunc", "IMFeat", "IMReceiveFunc", "IMSendFunc", "INVIT",
		"InviteFunc", "MBRAC", "MCLS", "MDELIV", "NEWM", "NOTIF", "PresenceAuthFunc",
		"PresenceDeliverFunc", "PresenceFeat", "REACT", "REJCM", "REJEC", "RMVGM", "SearchFunc",
		"ServiceFunc", "SETD", "SETGP", "SRCH", "STSRC", "SUBGCN", "UPDPR", "WVCSPFeat", "MF", "MG",
		"MM"
	};

	/**
	 * Page 3 holds client capability parameters such as accepted content types, bearers, ports and
	 * the parser size.
	 */
	public static final String[] tokenPage3 = {
		"AcceptedCharset", "AcceptedContentLength", "AcceptedContentType", "AcceptedTransferEncoding",
		"AnyContent", "DefaultLanguage", "InitialDeliveryMethod", "MultiTrans", "ParserSize",
		"ServerPollMin", "SupportedBearer", "SupportedCIRMethod", "TCPAddress", "TCPPort", "UDPPort"
	};

	/**
	 * Page 4 holds presence subscription, attribute list and contact list management transactions.
	 */
	public static final String[] tokenPage4 = {
		"CancelAuth-Request", "ContactListProperties", "CreateAttributeList-Request",
		"CreateList-Request", "DefaultAttributeList", "DefaultContactList", "DefaultList",
		"DeleteAttributeList-Request", "DeleteList-Request", "GetAttributeList-Request",
		"GetAttributeList-Response", "GetList-Request", "GetList-Response", "GetPresence-Request",
		"GetPresence-Response", "GetWatcherList-Request", "GetWatcherList-Response",
		"ListManage-Request", "ListManage-Response", "UnsubscribePresence-Request",
		"PresenceAuth-Request", "PresenceAuth-User", "PresenceNotification-Request",
		"UpdatePresence-Request", "SubscribePresence-Request", "Auto-Subscribe",
		"GetReactiveAuthStatus-Request", "GetReactiveAuthStatus-Response"
	};

	/**
	 * Page 5 holds presence attribute elements: location, client info, availability, status text
	 * and contact details; index 49 is an unused slot.
	 */
	public static final String[] tokenPage5 = {
		"Accuracy", "Address", "AddrPref", "Alias", "Altitude", "Building", "Caddr", "City",
		"ClientInfo", "ClientProducer", "ClientType", "ClientVersion", "CommC", "CommCap", "ContactInfo",
		"ContainedvCard", "Country", "Crossing1", "Crossing2", "DevManufacturer", "DirectContent",
		"FreeTextLocation", "GeoLocation", "Language", "Latitude", "Longitude", "Model", "NamedArea",
		"OnlineStatus", "PLMN", "PrefC", "PreferredContacts", "PreferredLanguage", "PreferredContent",
		"PreferredvCard", "Registration", "StatusContent", "StatusMood", "StatusText", "Street",
		"TimeZone", "UserAvailability", "Cap", "Cname", "Contact", "Cpriority", "Cstatus", "Note",
		"Zone", "", "Inf_link", "InfoLink", "Link", "Text"
	};

	/**
	 * Page 6 holds instant messaging and blocking transactions and delivery settings.
	 */
	public static final String[] tokenPage6 = {
		"BlockList", "BlockEntity-Request", "DeliveryMethod", "DeliveryReport", "DeliveryReport-Request",
		"ForwardMessage-Request", "GetBlockedList-Request", "GetBlockedList-Response",
		"GetMessageList-Request", "GetMessageList-Response", "GetMessage-Request", "GetMessage-Response",
		"GrantList", "MessageDelivered", "MessageInfo", "MessageNotification", "NewMessage",
		"RejectMessage-Request", "SendMessage-Request", "SendMessage-Response",
		"SetDeliveryMethod-Request", "DeliveryTime"
	};

	/**
	 * Page 7 holds group management transactions and their properties, members and mappings.
	 */
	public static final String[] tokenPage7 = {
		"AddGroupMembers-Request", "Admin", "CreateGroup-Request", "DeleteGroup-Request",
		"GetGroupMembers-Request", "GetGroupMembers-Response", "GetGroupProps-Request",
		"GetGroupProps-Response", "GroupChangeNotice", "GroupProperties", "Joined", "JoinedRequest",
		"JoinGroup-Request", "JoinGroup-Response", "LeaveGroup-Request", "LeaveGroup-Response", "Left",
		"MemberAccess-Request", "Mod", "OwnProperties", "RejectList-Request", "RejectList-Response",
		"RemoveGroupMembers-Request", "SetGroupProps-Request", "SubscribeGroupNotice-Request",
		"SubscribeGroupNotice-Response", "Users", "WelcomeNote", "JoinGroup", "SubscribeNotification",
		"SubscribeType", "GetJoinedUsers-Request", "GetJoinedUsers-Response", "AdminMapList",
		"AdminMapping", "Mapping", "ModMapping", "UserMapList", "UserMapping"
	};

	/**
	 * Page 8 holds further function codes; its first entry takes token 5 like every page.
	 */
	public static final String[] tokenPage8 = {
		"MP", "GETAUT", "GETJU", "VRID", "VerifyIDFunc"
	};

	/**
	 * Page 9 holds further presence elements for watchers and reactive authorization.
	 */
	public static final String[] tokenPage9 = {
		"CIR", "Domain", "ExtBlock", "HistoryPeriod", "IDList", "MaxWatcherList", "ReactiveAuthState",
		"ReactiveAuthStatus", "ReactiveAuthStatusList", "Watcher", "WatcherStatus"
	};

	/**
	 * Page 10 holds the version discovery request, its response and the version list.
	 */
	public static final String[] tokenPage10 = {
		"WV-CSP-VersionDiscovery-Request", "WV-CSP-VersionDiscovery-Response", "VersionList"
	};

	/**
	 * Attribute start tokens, each a name, '=' and a value prefix. The parser splits them at the
	 * first '=' into the name "xmlns" and the namespace as the value, then appends any inline
	 * strings that follow. They are numbered like the tag pages, so the first entry is attribute
	 * token 0x05.
	 */
	public static final String[] tokenPage11 = {
		"xmlns=http://www.wireless-village.org/CSP", "xmlns=http://www.wireless-village.org/PA",
		"xmlns=http://www.wireless-village.org/TRC",
		"xmlns=http://www.openmobilealliance.org/DTD/WV-CSP",
		"xmlns=http://www.openmobilealliance.org/DTD/WV-PA",
		"xmlns=http://www.openmobilealliance.org/DTD/WV-TRC"
	};

	/**
	 * Values for EXT_T_0, indexed directly by the operand with no offset of 5. E.g. EXT_T_0 with
	 * operand 52 adds "DENIED" inside readText. Empty slots add an empty string, and repeated
	 * values such as "IM" and "SMS" decode the same from either index.
	 */
	public static final String[] tokenPage12 = {
		"AccessType", "ActiveUsers", "Admin", "application/", "application/vnd.wap.mms-message",
		"application/x-sms", "AutoJoin", "BASE64", "Closed", "Default", "DisplayName", "F", "G", "GR",
		"http://", "https://", "image/", "Inband", "IM", "MaxActiveUsers", "Mod", "Name", "None", "N",
		"Open", "Outband", "PR", "Private", "PrivateMessaging", "PrivilegeLevel", "Public", "P",
		"Request", "Response", "Restricted", "ScreenName", "Searchable", "S", "SC", "text/",
		"text/plain", "text/x-vCalendar", "text/x-vCard", "Topic", "T", "Type", "U", "US",
		"www.wireless-village.org", "AutoDelete", "GM", "Validity", "DENIED", "GRANTED", "PENDING",
		"ShowID", "", "", "", "", "", "GROUP_ID", "GROUP_NAME", "GROUP_TOPIC", "GROUP_USER_ID_JOINED",
		"GROUP_USER_ID_OWNER", "HTTP", "SMS", "STCP", "SUDP", "USER_ALIAS", "USER_EMAIL_ADDRESS",
		"USER_FIRST_NAME", "USER_ID", "USER_LAST_NAME", "USER_MOBILE_NUMBER", "USER_ONLINE_STATUS",
		"WAPSMS", "WAPUDP", "WSP", "GROUP_USER_ID_AUTOJOIN", "", "", "", "", "", "", "", "", "", "",
		"ANGRY", "ANXIOUS", "ASHAMED", "AUDIO_CALL", "AVAILABLE", "BORED", "CALL", "CLI", "COMPUTER",
		"DISCREET", "EMAIL", "EXCITED", "HAPPY", "IM", "IM_OFFLINE", "IM_ONLINE", "IN_LOVE",
		"INVINCIBLE", "JEALOUS", "MMS", "MOBILE_PHONE", "NOT_AVAILABLE", "OTHER", "PDA", "SAD", "SLEEPY",
		"SMS", "VIDEO_CALL", "VIDEO_STREAM"
	};

	/** A parser that knows the tag pages and the EXT_T_0 values. */
	public static ParserPosition newParser() {
		// The tag pages are passed in page order, so a SWITCH_PAGE number is the array index; a
		// page above 10 is rejected as unknown.
		return new ParserPosition(new String[][] { tokenPage0, tokenPage1, tokenPage2, tokenPage3, tokenPage4,
				tokenPage5, tokenPage6, tokenPage7, tokenPage8, tokenPage9, tokenPage10 }, tokenPage11, tokenPage12);
	}
}
