/*
 * Holds one WBXML chat message as a flat table from slash-separated element paths to typed values,
 * and converts between that table and a byte stream. read walks the parser's events, keeps the
 * current path as a string, and stores a value only where PATH_TYPES registers that path, decoding
 * it as text, a big-endian integer, raw bytes or a boolean token according to the registered type.
 * Repeated Presence entries get "[n]" suffixes in their paths, so each entry keeps its own keys.
 * write rebuilds an element tree from the table's keys and emits it through WVSerializer, encoding
 * each value by its Java class. get and set read and change the table between the two.
 */
package com.mirarel.chat.common.wv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

import unnamed.ParserPosition;
import unnamed.WapTokens;

public class XPathWVMessage
{
  /**
   * Set to the name of the first element found directly under TransactionContent; that also
   * turns on Presence indexing during parse.
   */
  public String type = null;
	
	private Hashtable values = new Hashtable(); 
	/**
	 * Registry of every path that read will store, each mapped to one of the type markers below;
	 * write also consults it to skip entry counts. It is filled once by the static block.
	 */
	private static Hashtable PATH_TYPES = new Hashtable();

  // Basics
	private static final String rootElement = WapTokens.tokenPage0[4];
	private static final String sectionElement = WapTokens.tokenPage0[40];
	private static final String sessionDescriptorElement = WapTokens.tokenPage0[41];
	private static final String sessionTypeElement = WapTokens.tokenPage0[43];
	private static final String wrapperElement = WapTokens.tokenPage0[45];
  private static final String transactionContentElement = WapTokens.tokenPage0[46];
	private static final String transactionDescriptorElement = WapTokens.tokenPage0[47];
	private static final String transactionIdElement = WapTokens.tokenPage0[48];
	private static final String transactionModeElement = WapTokens.tokenPage0[49];
  private static final String extBlockElement = WapTokens.tokenPage9[2];

  // Data
  private static final String clientIdElement = WapTokens.tokenPage0[5];
  public static final String LOGIN = WapTokens.tokenPage1[24];
  private static final String userIdElement = WapTokens.tokenPage0[53];
  private static final String passwordElement = WapTokens.tokenPage1[28];
  private static final String timeToLiveElement = WapTokens.tokenPage1[45];
  private static final String digestSchemaElement = WapTokens.tokenPage1[10];
  public static final String defaultLanguageElement = WapTokens.tokenPage3[5];
  
  public static final String LOGIN_RESPONSE = WapTokens.tokenPage1[25];
  private static final String resultElement = WapTokens.tokenPage0[37];
  private static final String sessionIdElement = WapTokens.tokenPage0[42];
  private static final String keepAliveTimeElement = WapTokens.tokenPage1[23];
  private static final String capabilityRequestElement = WapTokens.tokenPage1[6];
  private static final String extendedDataElement = WapTokens.tokenPage1[54];
  private static final String cirElement = WapTokens.tokenPage9[0];
  private static final String urlElement = WapTokens.tokenPage0[50];
  private static final String codeElement = WapTokens.tokenPage0[6];
  private static final String descriptionElement = WapTokens.tokenPage0[13];
  private static final String nonceElement = WapTokens.tokenPage1[27];

  public static final String LOGOUT = WapTokens.tokenPage1[26];

  public static final String NEW_MESSAGE = WapTokens.tokenPage6[16];
  private static final String contentDataElement = WapTokens.tokenPage0[8];
  private static final String messageIdElement = WapTokens.tokenPage0[22];
  private static final String messageUriElement = WapTokens.tokenPage0[23];
  private static final String contentTypeElement = WapTokens.tokenPage0[11];
  private static final String contentEncodingElement = WapTokens.tokenPage0[9];
  private static final String contentSizeElement = WapTokens.tokenPage0[10];
  private static final String senderElement = WapTokens.tokenPage0[39];
  private static final String recipientElement = WapTokens.tokenPage0[34];
  private static final String dateTimeElement = WapTokens.tokenPage0[12];
  private static final String validityElement = WapTokens.tokenPage0[55];
  
  public static final String ACK = WapTokens.tokenPage0[44];
  public static final String KEEP_ALIVE = WapTokens.tokenPage1[22];
  
  public static final String PRESENCE = WapTokens.tokenPage4[22];
  public static final String presenceElement = WapTokens.tokenPage0[29];
  private static final String presenceSubListElement = WapTokens.tokenPage0[30];
  private static final String presenceValueElement = WapTokens.tokenPage0[31];
  private static final String userElement = WapTokens.tokenPage0[52];
  private static final String userAvailabilityElement = WapTokens.tokenPage5[41];
  private static final String aliasElement = WapTokens.tokenPage5[3];
  private static final String blockListElement = WapTokens.tokenPage6[0];

  public static final String AUTHORIZE = WapTokens.tokenPage4[21];
  private static final String acceptanceElement = WapTokens.tokenPage0[0];

	/**
	 * A "@" splits a path into an element path and an attribute name: read stores the root's xmlns
	 * attribute under this key, and write puts it back on the root element.
	 */
	public static final String NAMESPACE =
		"/" + rootElement + "@xmlns";

  /**
   * Session fields sit under the session descriptor, outside the transaction wrapper.
   */
  public static final String SESSION_TYPE =
		"/" + rootElement +
		"/" + sectionElement +
		"/" + sessionDescriptorElement +
		"/" + sessionTypeElement;
    
 	/**
 	 * Transaction mode and id come from the transaction descriptor, a sibling of
 	 * TransactionContent under the wrapper.
 	 */
 	public static final String TRANSACTION_MODE =
		"/" + rootElement +
		"/" + sectionElement +
    "/" + wrapperElement + 
		"/" + transactionDescriptorElement +
    "/" + transactionModeElement;

	public static final String TRANSACTION_ID =
		"/" + rootElement +
		"/" + sectionElement + 
    "/" + wrapperElement +
		"/" + transactionDescriptorElement +
    "/" + transactionIdElement;
    
  public static final String TRANSACTION_CONTENT_NAMESPACE =
    "/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement +
    "/" + transactionDescriptorElement + 
    "/" + transactionContentElement + "@xmlns";

	/**
	 * Login request fields sit under the Login element directly inside TransactionContent, so read
	 * takes Login as the message type for these messages.
	 */
	public static final String CLIENT_ID =
		"/" + rootElement +
		"/" + sectionElement + 
    "/" + wrapperElement +
    "/" + transactionContentElement + 
    "/" + LOGIN + 
		"/" + clientIdElement;

	public static final String LOGIN_USER =
		"/" + rootElement +
		"/" + sectionElement +
    "/" + wrapperElement +
    "/" + transactionContentElement + 
    "/" + LOGIN + 
		"/" + userIdElement;

	public static final String LOGIN_PASSWORD =
		"/" + rootElement +
		"/" + sectionElement +
    "/" + wrapperElement +
    "/" + transactionContentElement + 
    "/" + LOGIN + 
		"/" + passwordElement;
    
	public static final String TIME_TO_LIVE =
		"/" + rootElement +
		"/" + sectionElement +
    "/" + wrapperElement + 
    "/" + transactionContentElement + 
    "/" + LOGIN + 
		"/" + timeToLiveElement;
    
	public static final String DIGEST_SCHEME =
		"/" + rootElement +
		"/" + sectionElement +
    "/" + wrapperElement + 
    "/" + transactionContentElement + 
    "/" + LOGIN + 
		"/" + digestSchemaElement;

	public static final String LOCALE =
		"/" + rootElement +
		"/" + sectionElement +
    "/" + wrapperElement + 
    "/" + transactionContentElement + 
    "/" + LOGIN + 
		"/" + defaultLanguageElement;
    
  public static final String LOGIN_RESPONSE_CLIENT_ID =
    "/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement +
    "/" + LOGIN_RESPONSE + 
    "/" + clientIdElement;
    
	public static final String SESSION_ID =
		"/" + rootElement + 
		"/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement + 
    "/" + LOGIN_RESPONSE +
		"/" + sessionIdElement;
    
	public static final String KEEP_ALIVE_TIME =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement + 
    "/" + LOGIN_RESPONSE +
		"/" + keepAliveTimeElement;

	public static final String CAPABILITY_REQUEST =
		"/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement + 
    "/" + LOGIN_RESPONSE +
		"/" + capabilityRequestElement;
    
	/**
	 * Both channel URLs sit under the extension block rather than TransactionContent, so they are
	 * stored whatever the message type is.
	 */
	public static final String CONTROL_CHANNEL_URL =
		"/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + extBlockElement +
		"/" + cirElement +
    "/" + urlElement;

	public static final String DATA_CHANNEL_URL =
		"/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + extBlockElement +
		"/" + extendedDataElement +
		"/" + urlElement;

	public static final String LOGIN_RESULT_CODE =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement +
    "/" + LOGIN_RESPONSE +
		"/" + resultElement +
		"/" + codeElement;

	public static final String LOGIN_RESULT_DESCRIPTION =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement +
    "/" + transactionContentElement + 
    "/" + LOGIN_RESPONSE +
		"/" + resultElement +
		"/" + descriptionElement;

	public static final String LOGIN_RESPONSE_USER =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement +
    "/" + LOGIN_RESPONSE +
		"/" + userIdElement;

	public static final String NONCE =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement + 
    "/" + LOGIN_RESPONSE +
		"/" + nonceElement;
    
	public static final String LOGIN_RESPONSE_DIGEST_SCHEME =
		"/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement +
    "/" + LOGIN_RESPONSE +
		"/" + digestSchemaElement;

	public static final String LOGOUT_USER =
		"/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement +
    "/" + LOGOUT +
		"/" + userIdElement;
    
	public static final String MESSAGE_CONTENT =
		"/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement + 
    "/" + NEW_MESSAGE +
		"/" + contentDataElement;
    
  public static final String MESSAGE_ID =
    "/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement + 
    "/" + NEW_MESSAGE +
    "/" + messageIdElement;
    
  public static final String MESSAGE_URI =
    "/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement + 
    "/" + NEW_MESSAGE +
    "/" + messageUriElement;
    
  public static final String CONTENT_TYPE =
    "/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement + 
    "/" + NEW_MESSAGE +
    "/" + contentTypeElement;

  public static final String CONTENT_ENCODING =
    "/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement + 
    "/" + NEW_MESSAGE +
    "/" + contentEncodingElement;

  public static final String CONTENT_SIZE =
    "/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement + 
    "/" + NEW_MESSAGE +
    "/" + contentSizeElement;
    
	public static final String MESSAGE_FROM =
		"/" + rootElement +
		"/" + sectionElement + 
        "/" + wrapperElement + 
        "/" + transactionContentElement + 
        "/" + NEW_MESSAGE +
		"/" + senderElement +
		"/" + userElement +
		"/" + userIdElement;

	public static final String MESSAGE_TO =
		"/" + rootElement +
		"/" + sectionElement + 
        "/" + wrapperElement + 
        "/" + transactionContentElement + 
        "/" + NEW_MESSAGE +
		"/" + recipientElement +
		"/" + userElement +
		"/" + userIdElement;
    
	public static final String DATE_TIME =
		"/" + rootElement +
        "/" + sectionElement +
        "/" + wrapperElement +
        "/" + transactionContentElement + 
        "/" + NEW_MESSAGE +
		"/" + dateTimeElement;         

	public static final String VALIDITY =
		"/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement + 
    "/" + NEW_MESSAGE +
		"/" + validityElement;

	public static final String RESULT_CODE =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement +
    "/" + ACK +
		"/" + resultElement +
		"/" + codeElement;

	public static final String RESULT_DESCRIPTION =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement +
    "/" + transactionContentElement + 
    "/" + ACK +
		"/" + resultElement +
		"/" + descriptionElement;
        
	public static final String STATUS_CLIENT_ID =
		"/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement +
    "/" + ACK +
		"/" + clientIdElement;
    
	public static final String KEEP_ALIVE_TIME_TO_LIVE =
		"/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement + 
    "/" + KEEP_ALIVE +
		"/" + timeToLiveElement;      

	/**
	 * Callers read the entry count with get(PRESENCE_LIST) and each entry's fields with
	 * get(indexedPath(n, PRESENCE_USER)) and the like, with n running from 0 to count-1.
	 */
	public static final String PRESENCE_LIST =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement +
    "/" + PRESENCE +
		"/" + presenceElement;

	/**
	 * "[?]" stands in for the running index of each Presence entry, and parse replaces it when it
	 * looks up a type.
	 */
	public static final String PRESENCE_USER =
		PRESENCE_LIST + "[?]/" + userElement + 
		"/" + userIdElement;

	public static final String PRESENCE_BUDDY =
		PRESENCE_LIST + "[?]/" + presenceSubListElement +
    "/" + userIdElement;
    
	public static final String PRESENCE_VALUE =
		PRESENCE_LIST + "[?]/" + presenceSubListElement + 
		"/" + userAvailabilityElement +
		"/" + presenceValueElement;
    
	public static final String PRESENCE_ALIAS =
		PRESENCE_LIST + "[?]/" + presenceSubListElement +
		"/" + aliasElement +
		"/" + presenceValueElement;
    
	public static final String PRESENCE_BLOCKED =
		PRESENCE_LIST + "[?]/" + presenceSubListElement +
		"/" + blockListElement;
    
	public static final String AUTHORIZE_BUDDY =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement + 
    "/" + AUTHORIZE +
		"/" + senderElement +
		"/" + userIdElement;
    
	public static final String AUTHORIZE_USER =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + transactionContentElement +
    "/" + AUTHORIZE +
		"/" + recipientElement +
		"/" + userIdElement;
    
	public static final String AUTHORIZE_ALLOWED =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement +
    "/" + transactionContentElement + 
    "/" + AUTHORIZE +
		"/" + acceptanceElement;
    

	/**
	 * Type markers are bare objects compared by identity (==), so only these instances count; a
	 * registered path mapped to anything else makes read throw "Unrecognised data type".
	 */
	private static final Object STRING_TYPE  = new Object();
	private static final Object INT_TYPE  = new Object();
	private static final Object BOOLEAN_TYPE  = new Object();
	private static final Object INDEXED_TYPE  = new Object();
 	private static final Object BYTES_TYPE  = new Object();

	static
	{
		PATH_TYPES.put (NAMESPACE, STRING_TYPE);

		PATH_TYPES.put (SESSION_TYPE, STRING_TYPE);

		PATH_TYPES.put (TRANSACTION_MODE, STRING_TYPE);
		PATH_TYPES.put (TRANSACTION_ID, STRING_TYPE);
    PATH_TYPES.put (TRANSACTION_CONTENT_NAMESPACE, STRING_TYPE); 
		PATH_TYPES.put (CLIENT_ID, STRING_TYPE);    
		PATH_TYPES.put (LOGIN_USER, STRING_TYPE);
		PATH_TYPES.put (LOGIN_PASSWORD, STRING_TYPE);    
		PATH_TYPES.put (TIME_TO_LIVE, INT_TYPE);   
		PATH_TYPES.put (DIGEST_SCHEME, STRING_TYPE);   
    PATH_TYPES.put (LOCALE, STRING_TYPE);
    
    PATH_TYPES.put (LOGIN_RESPONSE_CLIENT_ID, STRING_TYPE);
		PATH_TYPES.put (LOGIN_RESPONSE_USER, STRING_TYPE);
		PATH_TYPES.put (SESSION_ID, STRING_TYPE);
		PATH_TYPES.put (KEEP_ALIVE_TIME, INT_TYPE);
		PATH_TYPES.put (CAPABILITY_REQUEST, BOOLEAN_TYPE);

		PATH_TYPES.put (CONTROL_CHANNEL_URL, STRING_TYPE);
		PATH_TYPES.put (DATA_CHANNEL_URL, STRING_TYPE);

		PATH_TYPES.put (LOGIN_RESULT_CODE, INT_TYPE);
		PATH_TYPES.put (LOGIN_RESULT_DESCRIPTION, STRING_TYPE);
		// The nonce is kept as raw bytes and is not decoded into a number.
		PATH_TYPES.put (NONCE, BYTES_TYPE);
		PATH_TYPES.put (LOGIN_RESPONSE_DIGEST_SCHEME, STRING_TYPE);

		PATH_TYPES.put (LOGOUT_USER, STRING_TYPE);
		
		PATH_TYPES.put (MESSAGE_CONTENT, STRING_TYPE);
    PATH_TYPES.put (MESSAGE_ID, STRING_TYPE);
    PATH_TYPES.put (MESSAGE_URI, STRING_TYPE);
    PATH_TYPES.put (CONTENT_TYPE, STRING_TYPE);
    PATH_TYPES.put (CONTENT_ENCODING, STRING_TYPE);
    PATH_TYPES.put (CONTENT_SIZE, INT_TYPE);
    
		PATH_TYPES.put (MESSAGE_FROM, STRING_TYPE);
		PATH_TYPES.put (MESSAGE_TO, STRING_TYPE);

		PATH_TYPES.put (DATE_TIME, STRING_TYPE);
    PATH_TYPES.put (VALIDITY, INT_TYPE);

		PATH_TYPES.put (RESULT_CODE, INT_TYPE);
		PATH_TYPES.put (RESULT_DESCRIPTION, STRING_TYPE);
		PATH_TYPES.put (STATUS_CLIENT_ID, STRING_TYPE);
		PATH_TYPES.put (KEEP_ALIVE_TIME_TO_LIVE, INT_TYPE);
		
		// INDEXED_TYPE makes parse append "[n]" to the path of each repeated Presence element,
		// counting from 0, and record the final count under this path.
		PATH_TYPES.put (PRESENCE_LIST, INDEXED_TYPE);
		PATH_TYPES.put (PRESENCE_USER, STRING_TYPE);
		PATH_TYPES.put (PRESENCE_BUDDY, STRING_TYPE);
		PATH_TYPES.put (PRESENCE_VALUE, STRING_TYPE);
		PATH_TYPES.put (PRESENCE_ALIAS, STRING_TYPE);
		PATH_TYPES.put (PRESENCE_BLOCKED, BOOLEAN_TYPE);

		PATH_TYPES.put (AUTHORIZE_BUDDY, STRING_TYPE);
		PATH_TYPES.put (AUTHORIZE_USER, STRING_TYPE);
		PATH_TYPES.put (AUTHORIZE_ALLOWED, BOOLEAN_TYPE);
	}

	/**
	 * Reads the whole array as one big-endian number, starting from its first byte.
	 */
	public static int bytesToInt(byte[] array)
	{
		return bytesToInt(array, 0);
	}

	/**
	 * Each byte is masked to 0-255 and shifted so that the first byte is the most significant; for
	 * example, {0x01, 0x02} gives (1 << 8) + 2 = 258. The loop runs array.length times and adds
	 * offset to each index it reads.
	 */
	public static int bytesToInt(byte[] array, int offset)
	{
		int value = 0;

		for (int i = 0; i < array.length; i++)
		{
			int shift = (array.length - 1 - i) * 8;

			value += (array[i + offset] & 0x000000FF) << shift;
		}

		return value;
	}

	/**
	 * Always returns four bytes, most significant first, so 258 becomes {0, 0, 1, 2}, and
	 * bytesToInt of that gives 258 back. The unsigned shift carries a negative value's sign bits
	 * into the first byte.
	 */
	public static byte[] intToBytes(int value)
	{
		byte[] array = new byte[4];

		for (int i = 0; i < array.length; i++)
		{
			int offset = (array.length - 1 - i) * 8;

			array[i] = (byte) ((value >>> offset) & 0xFF);
		}


		return array;
	}



  /**
   * Parses one message from the stream into a new instance and returns as soon as the root element
   * closes, without reading further events. path always names the element just opened, and
   * parent_path names the element it was opened under.
   */
  public static XPathWVMessage read (InputStream is)
    throws WVMessageException, IOException
  {
    XPathWVMessage result = new XPathWVMessage();

    String parent_path = "/";
    String path = "/";

    try
    {
      // Stays -1 until the root namespace element is found; after that it counts Presence entries.
      int index = -1;

      ParserPosition p = WapTokens.newParser();
      p.open(is);

      // Only start and end tags are handled; every other event falls through the switch untouched.
      while (p.next() != ParserPosition.END_DOCUMENT)
      {
        switch (p.eventType)
        {
          case ParserPosition.START_TAG :
          {
            // parent_path keeps the path as it was before this tag, and the check below uses it to
            // spot the element directly under TransactionContent.
            parent_path = path;

            // Only the root tag finds path still ending in "/", so it becomes "/" plus the root
            // name and later tags append "/" plus their own name.
            if (!path.endsWith("/")) path += "/";
            
            path += p.name;

            // Types are looked up with the current index replaced by "[?]"
            String lookupPath = path;
            // index was already advanced past the open entry, so that entry's suffix is index-1.
            // After Presence[0] opens, index is 1, the pattern is "[0]", and
            // ".../Presence[0]/User/UserID" is looked up as ".../Presence[?]/User/UserID". Before
            // any entry opens, the pattern has a negative number and never matches.
            String pattern = "[" + (index-1) + "]";
            int indexAt = path.indexOf(pattern);

						if (indexAt >= 0)
            	lookupPath = path.substring(0, indexAt) + "[?]" + path.substring(indexAt + pattern.length());

            // The start tag's attributes are read before the next event replaces them; a
            // registered attribute path keeps the attribute's value
						int attributeCount = p.attrCount;

            for (int i=0; i<attributeCount; i++)
            {
              String attrPath = path + "@" + p.attrName(i);

              if (PATH_TYPES.containsKey(attrPath))
                result.values.put(attrPath, p.attrValue(i));
            }

            // Only the first qualifying tag sets type, and the block is skipped after that. index
            // restarts at 0 so that Presence entries count from zero.
            if (result.type==null)
            {
              indexAt = parent_path.indexOf(transactionContentElement);
              
              // indexAt > 0 means TransactionContent is not at the very start of the path, and
              // endsWith makes sure it is the direct parent.
              if (indexAt > 0 && parent_path.endsWith(transactionContentElement))
              {
                index = 0;
                result.type = p.name;
              }
            }

            // An unregistered path stores nothing, but path still grows, so registered descendants
            // below it are still matched.
            if (PATH_TYPES.containsKey(lookupPath))
            {
              Object pathType = PATH_TYPES.get(lookupPath);

             	// The suffix goes onto the live path, so children become ".../Presence[0]/..." and
             	// the END_TAG case sees the trailing "]". index++ leaves the next entry's number
             	// ready.
             	if (pathType == INDEXED_TYPE)
							{
								path += "[" + index++ + "]";
              	// Content of an indexed element is not read, and its attributes were looked up
              	// without the index; later child tags extend the indexed path.
              	continue;                  
							}

							// For the three binary types the value comes from the event right
							// after the start tag, and popping the path is left to the END_TAG
							// case.
							if (pathType == INT_TYPE)
            	{
              	if (p.next() == 195)
                	throw new WVMessageException("Parse error: WAP ext data expected");

              	// The value must be a byte array; any other object makes the cast throw
              	// ClassCastException, which the catch below wraps in a WVMessageException.
              	byte[] bytes = (byte[]) p.value;
              	// Decoded big-endian, so a one-byte value {0x05} is stored as Integer 5.
              	result.values.put (path, new Integer (bytesToInt(bytes)));
              }
            	else if (pathType == BYTES_TYPE)
            	{
              	if (p.next() == 195)
                	throw new WVMessageException("Parse error: WAP ext data expected");

              	byte[] bytes = (byte[]) p.value;
              	// Stored exactly as received, with no decoding.
              	result.values.put (path, bytes);
              }
            	else if (pathType == BOOLEAN_TYPE)
            	{
              	if (p.next() == 128)
                	throw new WVMessageException("Parse error: WAP ext data expected");

              	// Token 44 means true and any other value means false; writeNode emits 44 or 11
              	// for the reverse direction.
              	Integer i = (Integer) p.value;
              	result.values.put (path,
                  	i.intValue() == 44 ? new Boolean(true) : new Boolean(false));
              }
            	else if (pathType == STRING_TYPE)
            	{
              	String s = p.readText();
              	result.values.put (path, s);

              	// The element's own name is popped right after its text is read.
              	path = path.substring(0, path.lastIndexOf('/'));
              }
            	else throw new WVMessageException("Parse error: Unrecognised data"
                  	+ " type in path");
            }
          }
          break;

          case ParserPosition.END_TAG :
          {
            // A path ending in "]" is a Presence entry closing; the current count is stored under
            // its path without the index.
            if (index >= 0 && path.lastIndexOf(']') == path.length() - 1)
            {
              // stripIndex cuts the path at its first bracket, so ".../Presence[1]" gives
              // ".../Presence".
              String cleanPath = stripIndex(path);

              // index now equals the number of entries opened so far, so closing the second entry
              // stores 2; each close overwrites the count, leaving the total at the end.
              if (PATH_TYPES.containsKey(cleanPath) && PATH_TYPES.get(cleanPath) == INDEXED_TYPE)
                result.values.put(cleanPath, new Integer(index));
            }

            // Drops the last component along with any index suffix; closing the root leaves "",
            // and the next line then returns.
            path = path.substring(0, path.lastIndexOf('/'));

            if (path == null || path.length() == 0) return result;
          }
          break;
        }
      }
    }
    catch(Exception e)
    {                
      // The stack trace is printed for every failure before it is rethrown or wrapped.
      e.printStackTrace();
      if (e instanceof IOException) throw (IOException) e;
      
      if (e instanceof XmlPullParserException)
      {
        // An IOException carried as the parser's detail is unwrapped, so callers see an I/O
        // failure rather than a parse error.
        Throwable te = ((XmlPullParserException)e).detail;
        
        if (te != null && te instanceof IOException)
          throw (IOException) te;
      }
        
      if (e instanceof WVMessageException) throw (WVMessageException) e;

      // Anything else, such as a ClassCastException from an unexpected value, becomes a
      // WVMessageException carrying its toString text.
      throw new WVMessageException(e.toString());                            
    }    

    // Reached only if the events end before the root element closes; the partly filled result is
    // returned.
    return result;
  }
  
  /**
   * Fills a "[?]" template for entry n. Splitting on "?" gives the parts on either side, so index
   * 2 turns ".../Presence[?]/User/UserID" into ".../Presence[2]/User/UserID". A path without "?"
   * comes back unchanged.
   */
  public static String indexedPath(int index, String path)
  {
  	String[] components = split(path, "?", false);
    
    if (components.length > 1)
    	return components[0] + index + components[1];
    
    return path;
  }
  
  /**
   * Because "[" and "]" are kept as terms, ".../Presence[0]" splits into [".../Presence", "[",
   * "0", "]"], and only the text before the first bracket is returned. Paths that do not end in
   * "]" come back unchanged, and null stays null.
   */
  public static String stripIndex(String path)
  {
  	if (path==null) return null;
    
  	String[] components = split(path, "[]", true);
    
    if (components[components.length-1].equals("]"))
    	return components[0];
    
    return path;
  }
  
  /**
   * Splits source at any character in chars and drops empty pieces, so "/a//b" split on "/" gives
   * ["a", "b"]. With delimitersAreResults, each delimiter also becomes its own term in place.
   * Returns null rather than an empty array when no term is found, as with an empty source.
   */
  public static String[] split(String source, String chars, boolean delimitersAreResults)
  {
    Vector terms = new Vector();
    StringBuffer buffer = new StringBuffer();

    char[] charArray = chars.toCharArray();

    for (int i=-1; ++i<source.length();)
    {
     	char c = source.charAt(i);

      boolean match = false;

      for (int j=0; j<charArray.length; j++)
        if (charArray[j]==c)
        {
        	match = true;

          // Flushing only non-empty runs is what drops the empty pieces before a leading delimiter
          // and between adjacent ones.
          if (buffer.length()!=0)
          {
          	terms.addElement (buffer.toString());
            buffer = new StringBuffer();
          }

   				// A kept delimiter is added after the flushed run, so "a[0]" split on "[]" gives
   				// ["a", "[", "0", "]"].
   				if (delimitersAreResults)
        		terms.addElement (String.valueOf (c));
        }

      if (!match) buffer.append(c);
    }

    // The last run has no delimiter after it, so it is flushed here.
    if (buffer.length()!=0)
      terms.addElement (buffer.toString());

    if (!terms.isEmpty())
    {
    	String[] result = new String[terms.size()];
      terms.copyInto (result);
      return result;
    }

    return null;
  }

  /**
   * One element of the tree that write builds. children are keyed by element name, including any
   * "[n]" suffix; value holds the element's content, and attributes are keyed by name.
   */
  private static class PathNode
  {
    public String name;
    public Hashtable children = new Hashtable();
    public Object value = null;
    public Hashtable attributes = new Hashtable();

    PathNode(String name)
    {
      this.name = name;
    }
  }

  /**
   * Builds a tree from the value keys, then serializes it. Siblings and attributes come out in
   * Hashtable enumeration order, not in the order they were set.
   */
  public final void write (OutputStream out) throws IOException
  {
    PathNode root = new PathNode("/");

    // Fill tree with elements

    for (Enumeration e = values.keys(); e.hasMoreElements();)
    {
      PathNode parent = root;
      String name;
      String path = (String) e.nextElement();

      // The count that parse records for an indexed element is no element of its own
      if (PATH_TYPES.get(path) == INDEXED_TYPE) continue;

      // An attribute path ends in "@name": the attribute goes on the element before it
      int at = path.indexOf('@');
      // Splitting on "/" means the leading slash adds no empty level. Presence entries keep their
      // "[n]" suffix as node names, so each entry gets its own subtree.
      String[] names = split(at < 0 ? path : path.substring(0, at), "/", false);

      for (int i=-1; ++i<names.length;)
      {
        name = names[i];

        // Nodes are looked up by name, so paths sharing a prefix walk the same nodes:
        // ".../Login/UserID" and ".../Login/Password" end under one Login node, and only missing
        // levels are created.
        PathNode current = (PathNode) parent.children.get(name);

        if (current==null)
        {
          current = new PathNode(name);
          parent.children.put(name, current);
        }

        parent = current;
      }

      // An element's value and its attributes land on the same node.
      if (at < 0) parent.value = values.get(path);
      else parent.attributes.put(path.substring(at + 1), values.get(path));
    }

    // Write out tree

    WVSerializer s = new WVSerializer();

    // reset runs after start and sets the serializer's state field to 17 before any tag is
    // written.
    s.start (out, null);

    s.reset();

    // The "/" root only groups the top-level elements; writeNode writes no tag for it.
    writeNode (s, root);

    s.end();
  }

  /**
   * Writes a node's start tag and attributes, then all its child elements, then its own value,
   * then the end tag, so any content follows the children inside the same element.
   */
  private void writeNode (WVSerializer s, PathNode currentNode)
    throws IOException
  {
    if (!currentNode.name.equals ("/"))
    {
      // stripIndex turns "Presence[0]" back into the plain tag name, so every entry is written as
      // an element with the same name.
      s.startTag(null, stripIndex(currentNode.name));

      for (Enumeration e = currentNode.attributes.keys(); e.hasMoreElements();)
      {
        String attrName = (String) e.nextElement();
        // Attribute values must be Strings, or the cast throws ClassCastException.
        s.attribute(attrName, (String) currentNode.attributes.get(attrName));
      }

      for (Enumeration e = currentNode.children.keys();
          e.hasMoreElements();)
      {
        Object nodeKey = e.nextElement();
        PathNode child = (PathNode) currentNode.children.get(nodeKey);

        writeNode (s, child);
      }

      // A null value, as on inner nodes, writes no content. A String is written as text. An
      // Integer becomes four OPAQUE bytes from intToBytes, with 258 written as {0, 0, 1, 2}, which
      // read decodes with bytesToInt. A Boolean becomes token 44 or 11. Values of any other class
      // write nothing.
      if (currentNode.value!=null)
      {
        if (currentNode.value instanceof String)
          s.text((String) currentNode.value);

        else
        {
          // 195: OPAQUE, 128: EXT_T_0
          if (currentNode.value instanceof Integer)
            s.writeValue(195,
                intToBytes(((Integer) currentNode.value).intValue()));
          else if (currentNode.value instanceof byte[])
            s.writeValue(195,
                (byte[]) currentNode.value);
          else if (currentNode.value instanceof Boolean)
            s.writeValue(128,
                new Integer(((Boolean) currentNode.value).booleanValue()
                ? 44 : 11));
        }
      }

      s.endTag();
    }

    // if the current node is "/", only write its children

    else
    {
      // The "/" node writes nothing itself; each first-level path component becomes a top-level
      // element.
      for (Enumeration e = currentNode.children.keys();
          e.hasMoreElements();)
      {
        Object nodeKey = e.nextElement();
        PathNode child = (PathNode) currentNode.children.get(nodeKey);

        writeNode (s, child);
      }
    }
  }
  
  /**
   * Keys are the path constants; for a Presence entry, pass indexedPath(n, ...). Returns null for
   * a path the message did not contain. After read, the value is an Integer, Boolean, byte[] or
   * String according to the path's registered type.
   */
  public final Object get(String key)
  {
  	return values.get(key);
  }
  
  /**
   * Any key is stored, but write emits only Strings, Integers, byte arrays and Booleans as
   * content, and skips keys registered as indexed. A null key or value makes Hashtable throw
   * NullPointerException.
   */
  public final void set(String key, Object value)
  {
  	values.put (key, value);
  }
}
