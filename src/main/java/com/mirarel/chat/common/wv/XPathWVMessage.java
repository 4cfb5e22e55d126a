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

/**
 * Message held as a flat map from slash-separated element paths to values, read from WBXML and
 * written back as a tree.
 */
public class XPathWVMessage
{
  /**
   * Set to the name of the first element found directly under the attribute element; that also
   * turns on option indexing during parse.
   */
  public String type = null;
	
	private Hashtable values = new Hashtable(); 
	/**
	 * Path to value kind; parse only stores values for paths listed here, and the kind decides how
	 * the element content is read.
	 */
	private static Hashtable PATH_TYPES = new Hashtable();

  // Basics
	private static final String rootElement = WapTokens.tokenPage0[4];
	private static final String sectionElement = WapTokens.tokenPage0[40];
	private static final String headerElement = WapTokens.tokenPage0[41];
	private static final String headerField = WapTokens.tokenPage0[43];
	private static final String wrapperElement = WapTokens.tokenPage0[45];
  private static final String attributeElement = WapTokens.tokenPage0[46];
	private static final String parameterElement = WapTokens.tokenPage0[47];
	private static final String parameterValueElement = WapTokens.tokenPage0[48];
	private static final String parameterNameElement = WapTokens.tokenPage0[49];
  private static final String alternateElement = WapTokens.tokenPage9[2];

  // Data
  private static final String textElement = WapTokens.tokenPage0[5];
  public static final String textSegment = WapTokens.tokenPage1[24];
  private static final String valueElement = WapTokens.tokenPage0[53];
  private static final String durationElement = WapTokens.tokenPage1[28];
  private static final String rateElement = WapTokens.tokenPage1[45];
  private static final String countElement = WapTokens.tokenPage1[10];
  public static final String pageSegment = WapTokens.tokenPage3[5];
  
  public static final String dataSegment = WapTokens.tokenPage1[25];
  private static final String typeElement = WapTokens.tokenPage0[37];
  private static final String unitElement = WapTokens.tokenPage0[42];
  private static final String kindElement = WapTokens.tokenPage1[23];
  private static final String formatElement = WapTokens.tokenPage1[6];
  private static final String altFormatElement = WapTokens.tokenPage1[54];
  private static final String altRootElement = WapTokens.tokenPage9[0];
  private static final String altLeafElement = WapTokens.tokenPage0[50];
  private static final String noneValue = WapTokens.tokenPage0[6];
  private static final String defaultValue = WapTokens.tokenPage0[13];
  private static final String scaleElement = WapTokens.tokenPage1[27];

  public static final String extraSegment = WapTokens.tokenPage1[26];

  public static final String rangeSegment = WapTokens.tokenPage6[16];
  private static final String flagAElement = WapTokens.tokenPage0[8];
  private static final String flagBElement = WapTokens.tokenPage0[22];
  private static final String flagCElement = WapTokens.tokenPage0[23];
  private static final String flagDElement = WapTokens.tokenPage0[11];
  private static final String flagEElement = WapTokens.tokenPage0[9];
  private static final String flagFElement = WapTokens.tokenPage0[10];
  private static final String groupElement = WapTokens.tokenPage0[39];
  private static final String groupAltElement = WapTokens.tokenPage0[34];
  private static final String flagGElement = WapTokens.tokenPage0[12];
  private static final String flagHElement = WapTokens.tokenPage0[55];
  
  public static final String itemSegment = WapTokens.tokenPage0[44];
  /**
   * Same token as typeElement, kept under a second name for the none and default paths.
   */
  private static final String typeElementAlias = WapTokens.tokenPage0[37];
  public static final String timeSegment = WapTokens.tokenPage1[22];
  private static final String rateElementAlias = WapTokens.tokenPage1[45];
  
  public static final String optionSegment = WapTokens.tokenPage4[22];
  public static final String optionKeyElement = WapTokens.tokenPage0[29];
  private static final String optionElement = WapTokens.tokenPage0[30];
  private static final String optionValueElement = WapTokens.tokenPage0[31];
  private static final String indexElement = WapTokens.tokenPage0[52];
  private static final String fieldElementA = WapTokens.tokenPage5[41];
  private static final String fieldElementB = WapTokens.tokenPage5[3];
  private static final String fieldElementC = WapTokens.tokenPage6[0];

  public static final String listSegment = WapTokens.tokenPage4[21];
  private static final String rootNameElement = WapTokens.tokenPage0[0];

	public static final String namespacePath =
		"/" + rootElement + "@xmlns";

  public static final String headerPath =
		"/" + rootElement +
		"/" + sectionElement +
		"/" + headerElement +
		"/" + headerField;
    
 	public static final String parameterPath =
		"/" + rootElement +
		"/" + sectionElement +
    "/" + wrapperElement + 
		"/" + parameterElement +
    "/" + parameterNameElement;

	public static final String parameterValuePath =
		"/" + rootElement +
		"/" + sectionElement + 
    "/" + wrapperElement +
		"/" + parameterElement +
    "/" + parameterValueElement;
    
  public static final String parameterNamespacePath =
    "/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement +
    "/" + parameterElement + 
    "/" + attributeElement + "@xmlns";

	public static final String attributeTextPath =
		"/" + rootElement +
		"/" + sectionElement + 
    "/" + wrapperElement +
    "/" + attributeElement + 
    "/" + textSegment + 
		"/" + textElement;

	public static final String attributeValuePath =
		"/" + rootElement +
		"/" + sectionElement +
    "/" + wrapperElement +
    "/" + attributeElement + 
    "/" + textSegment + 
		"/" + valueElement;

	public static final String attributeDurationPath =
		"/" + rootElement +
		"/" + sectionElement +
    "/" + wrapperElement +
    "/" + attributeElement + 
    "/" + textSegment + 
		"/" + durationElement;
    
	public static final String attributeRatePath =
		"/" + rootElement +
		"/" + sectionElement +
    "/" + wrapperElement + 
    "/" + attributeElement + 
    "/" + textSegment + 
		"/" + rateElement;
    
	public static final String attributeCountPath =
		"/" + rootElement +
		"/" + sectionElement +
    "/" + wrapperElement + 
    "/" + attributeElement + 
    "/" + textSegment + 
		"/" + countElement;

	public static final String attributeSegmentPath =
		"/" + rootElement +
		"/" + sectionElement +
    "/" + wrapperElement + 
    "/" + attributeElement + 
    "/" + textSegment + 
		"/" + pageSegment;
    
  public static final String dataTextPath =
    "/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement +
    "/" + dataSegment + 
    "/" + textElement;
    
	public static final String dataUnitPath =
		"/" + rootElement + 
		"/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement + 
    "/" + dataSegment +
		"/" + unitElement;
    
	public static final String dataKindPath =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement + 
    "/" + dataSegment +
		"/" + kindElement;

	public static final String dataFormatPath =
		"/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement + 
    "/" + dataSegment +
		"/" + formatElement;
    
	public static final String altRootPath =
		"/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + alternateElement +
		"/" + altRootElement +
    "/" + altLeafElement;

	public static final String altFormatPath =
		"/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + alternateElement +
		"/" + altFormatElement +
		"/" + altLeafElement;

	public static final String dataNonePath =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement +
    "/" + dataSegment +
		"/" + typeElementAlias +
		"/" + noneValue;

	public static final String dataDefaultPath =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement +
    "/" + attributeElement + 
    "/" + dataSegment +
		"/" + typeElementAlias +
		"/" + defaultValue;

	public static final String dataValuePath =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement +
    "/" + dataSegment +
		"/" + valueElement;

	public static final String dataScalePath =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement + 
    "/" + dataSegment +
		"/" + scaleElement;
    
	public static final String dataCountPath =
		"/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement +
    "/" + dataSegment +
		"/" + countElement;

	public static final String extraValuePath =
		"/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement +
    "/" + extraSegment +
		"/" + valueElement;
    
	public static final String flagAPath =
		"/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement + 
    "/" + rangeSegment +
		"/" + flagAElement;
    
  public static final String flagBPath =
    "/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement + 
    "/" + rangeSegment +
    "/" + flagBElement;
    
  public static final String flagCPath =
    "/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement + 
    "/" + rangeSegment +
    "/" + flagCElement;
    
  public static final String flagDPath =
    "/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement + 
    "/" + rangeSegment +
    "/" + flagDElement;

  public static final String flagEPath =
    "/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement + 
    "/" + rangeSegment +
    "/" + flagEElement;

  public static final String flagFPath =
    "/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement + 
    "/" + rangeSegment +
    "/" + flagFElement;
    
	public static final String groupValuePath =
		"/" + rootElement +
		"/" + sectionElement + 
        "/" + wrapperElement + 
        "/" + attributeElement + 
        "/" + rangeSegment +
		"/" + groupElement +
		"/" + indexElement +
		"/" + valueElement;

	public static final String groupAltValuePath =
		"/" + rootElement +
		"/" + sectionElement + 
        "/" + wrapperElement + 
        "/" + attributeElement + 
        "/" + rangeSegment +
		"/" + groupAltElement +
		"/" + indexElement +
		"/" + valueElement;
    
	public static final String flagGPath =
		"/" + rootElement +
        "/" + sectionElement +
        "/" + wrapperElement +
        "/" + attributeElement + 
        "/" + rangeSegment +
		"/" + flagGElement;         

	public static final String flagHPath =
		"/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement + 
    "/" + rangeSegment +
		"/" + flagHElement;

	public static final String itemNonePath =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement +
    "/" + itemSegment +
		"/" + typeElementAlias +
		"/" + noneValue;

	public static final String itemDefaultPath =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement +
    "/" + attributeElement + 
    "/" + itemSegment +
		"/" + typeElementAlias +
		"/" + defaultValue;
        
	public static final String itemTextPath =
		"/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement +
    "/" + itemSegment +
		"/" + textElement;
    
	public static final String hRatePath =
		"/" + rootElement +
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement + 
    "/" + timeSegment +
		"/" + rateElementAlias;      

	public static final String optionPath =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement +
    "/" + optionSegment +
		"/" + optionKeyElement;

	/**
	 * "[?]" stands in for the running index of each option entry, and parse replaces it when it
	 * looks up a type.
	 */
	public static final String optionIndexValuePath =
		optionPath + "[?]/" + indexElement + 
		"/" + valueElement;

	public static final String optionValuePath =
		optionPath + "[?]/" + optionElement +
    "/" + valueElement;
    
	public static final String optionFieldAPath =
		optionPath + "[?]/" + optionElement + 
		"/" + fieldElementA +
		"/" + optionValueElement;
    
	public static final String optionFieldBPath =
		optionPath + "[?]/" + optionElement +
		"/" + fieldElementB +
		"/" + optionValueElement;
    
	public static final String optionFieldCPath =
		optionPath + "[?]/" + optionElement +
		"/" + fieldElementC;
    
	public static final String listValuePath =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement + 
    "/" + listSegment +
		"/" + groupElement +
		"/" + valueElement;
    
	public static final String listAltValuePath =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement + 
    "/" + attributeElement +
    "/" + listSegment +
		"/" + groupAltElement +
		"/" + valueElement;
    
	public static final String rootListPath =
		"/" + rootElement + 
    "/" + sectionElement + 
    "/" + wrapperElement +
    "/" + attributeElement + 
    "/" + listSegment +
		"/" + rootNameElement;
    
	// Message types (the first element under TransactionContent) and the paths WVChatClient uses
	public static final String LOGIN = textSegment;
	public static final String CLIENT_ID = attributeTextPath;
	public static final String LOGIN_USER = attributeValuePath;
	public static final String LOGIN_PASSWORD = attributeDurationPath;
	public static final String LOCALE = attributeSegmentPath;
	public static final String DIGEST_SCHEME = attributeCountPath;
	public static final String STATUS = dataSegment;
	public static final String STATUS_CODE = dataNonePath;
	public static final String DESCRIPTION = dataDefaultPath;
	public static final String STATUS_USER = dataValuePath;
	public static final String ACK = itemSegment;
	public static final String RESULT_CODE = itemNonePath;
	public static final String DATA_CHANNEL_URL = altFormatPath;
	public static final String CONTROL_CHANNEL_URL = altRootPath;
	public static final String LOGOUT = extraSegment;
	public static final String LOGOUT_USER = extraValuePath;
	public static final String SEND_MESSAGE = rangeSegment;
	public static final String MESSAGE_ID = flagBPath;
	public static final String MESSAGE_CONTENT = flagAPath;
	public static final String MESSAGE_FROM = groupValuePath;
	public static final String MESSAGE_TO = groupAltValuePath;
	public static final String PRESENCE = optionSegment;
	public static final String PRESENCE_USER = optionIndexValuePath;
	public static final String PRESENCE_BUDDY = optionValuePath;
	public static final String PRESENCE_VALUE = optionFieldAPath;
	public static final String PRESENCE_GROUP = optionFieldBPath;
	public static final String PRESENCE_APPROVED = optionFieldCPath;
	public static final String AUTHORIZE = listSegment;
	public static final String AUTHORIZE_BUDDY = listValuePath;
	public static final String AUTHORIZE_USER = listAltValuePath;
	public static final String AUTHORIZE_ALLOWED = rootListPath;
	public static final String TRANSACTION_ID = parameterValuePath;

	/**
	 * Identity markers only; they are compared with ==, never equals.
	 */
	private static final Object STRING_TYPE  = new Object();
	private static final Object INT_TYPE  = new Object();
	private static final Object BOOLEAN_TYPE  = new Object();
	private static final Object INDEXED_TYPE  = new Object();
 	private static final Object BYTES_TYPE  = new Object();

	static
	{
		PATH_TYPES.put (namespacePath, STRING_TYPE);

		PATH_TYPES.put (headerPath, STRING_TYPE);

		PATH_TYPES.put (parameterPath, STRING_TYPE);
		PATH_TYPES.put (parameterValuePath, STRING_TYPE);
    PATH_TYPES.put (parameterNamespacePath, STRING_TYPE); 
		PATH_TYPES.put (attributeTextPath, STRING_TYPE);    
		PATH_TYPES.put (attributeValuePath, STRING_TYPE);
		PATH_TYPES.put (attributeDurationPath, STRING_TYPE);    
		PATH_TYPES.put (attributeRatePath, INT_TYPE);   
		PATH_TYPES.put (attributeCountPath, STRING_TYPE);   
    PATH_TYPES.put (attributeSegmentPath, STRING_TYPE);
    
    PATH_TYPES.put (dataTextPath, STRING_TYPE);
		PATH_TYPES.put (dataValuePath, STRING_TYPE);
		PATH_TYPES.put (dataUnitPath, STRING_TYPE);
		PATH_TYPES.put (dataKindPath, INT_TYPE);
		PATH_TYPES.put (dataFormatPath, BOOLEAN_TYPE);

		PATH_TYPES.put (altRootPath, STRING_TYPE);
		PATH_TYPES.put (altFormatPath, STRING_TYPE);

		PATH_TYPES.put (dataNonePath, INT_TYPE);
		PATH_TYPES.put (dataDefaultPath, STRING_TYPE);
		PATH_TYPES.put (dataScalePath, BYTES_TYPE);
		PATH_TYPES.put (dataCountPath, STRING_TYPE);

		PATH_TYPES.put (extraValuePath, STRING_TYPE);
		
		PATH_TYPES.put (flagAPath, STRING_TYPE);
    PATH_TYPES.put (flagBPath, STRING_TYPE);
    PATH_TYPES.put (flagCPath, STRING_TYPE);
    PATH_TYPES.put (flagDPath, STRING_TYPE);
    PATH_TYPES.put (flagEPath, STRING_TYPE);
    PATH_TYPES.put (flagFPath, INT_TYPE);
    
		PATH_TYPES.put (groupValuePath, STRING_TYPE);
		PATH_TYPES.put (groupAltValuePath, STRING_TYPE);

		PATH_TYPES.put (flagGPath, STRING_TYPE);
    PATH_TYPES.put (flagHPath, INT_TYPE);

		PATH_TYPES.put (itemNonePath, INT_TYPE);
		PATH_TYPES.put (itemDefaultPath, STRING_TYPE);
		PATH_TYPES.put (itemTextPath, STRING_TYPE);
		PATH_TYPES.put (hRatePath, INT_TYPE);
		
		// INDEXED_TYPE makes parse append "[n]" to the path of each repeated option element,
		// counting from 0, and record the final count under this path.
		PATH_TYPES.put (optionPath, INDEXED_TYPE);
		PATH_TYPES.put (optionIndexValuePath, STRING_TYPE);
		PATH_TYPES.put (optionValuePath, STRING_TYPE);
		PATH_TYPES.put (optionFieldAPath, STRING_TYPE);
		PATH_TYPES.put (optionFieldBPath, STRING_TYPE);
		PATH_TYPES.put (optionFieldCPath, BOOLEAN_TYPE);

		PATH_TYPES.put (listValuePath, STRING_TYPE);
		PATH_TYPES.put (listAltValuePath, STRING_TYPE);
		PATH_TYPES.put (rootListPath, BOOLEAN_TYPE);
	}

	/**
	 * Big-endian, reading array.length bytes from the start of the array.
	 */
	public static int bytesToInt(byte[] array)
	{
		return bytesToInt(array, 0);
	}

	/**
	 * The loop reads array.length bytes starting at offset, so any offset above 0 reads past the
	 * array end. Arrays longer than 4 bytes shift the first bytes out of range; {0x01,0x02} gives
	 * 258.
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
	 * Always 4 bytes, big-endian: 258 becomes {0,0,1,2}. >>> is used so that negative values do
	 * not spread the sign bit.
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
   * Builds paths from tag names and stores a value for each path registered in PATH_TYPES. Any
   * error other than an IOException comes back as a WVMessageException.
   */
  public static XPathWVMessage read (InputStream is)
    throws WVMessageException, IOException
  {
    XPathWVMessage result = new XPathWVMessage();

    String parent_path = "/";
    String path = "/";

    try
    {
      // Stays -1 until the root namespace element is found; after that it counts option entries.
      int index = -1;

      ParserPosition p = WapTokens.newParser();
      p.open(is);

      // 1: end of document
      while (p.next() != 1)
      {
        switch (p.eventType)
        {
          // start tag
          case 2 :
          {
            parent_path = path;

            if (!path.endsWith("/")) path += "/";
            
            path += p.name;

            // Types are looked up with the current index replaced by "[?]"
            String lookupPath = path;
            // The entry just started has index-1, because index was already incremented after the
            // suffix was added. With index 3 the pattern is "[2]".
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

            if (result.type==null)
            {
              indexAt = parent_path.indexOf(attributeElement);
              
              // indexAt > 0 means the attribute element is not at the very start of the path, and
              // endsWith makes sure it is the direct parent.
              if (indexAt > 0 && parent_path.endsWith(attributeElement))
              {
                index = 0;
                result.type = p.name;
              }
            }

            if (PATH_TYPES.containsKey(lookupPath))
            {
              Object pathType = PATH_TYPES.get(lookupPath);

             	if (pathType == INDEXED_TYPE)
							{
								path += "[" + index++ + "]";
              	// Content of an indexed element is not read, and its attributes were looked up
              	// without the index; later child tags extend the indexed path.
              	continue;                  
							}

							if (pathType == INT_TYPE)
            	{
              	// The next event is read without checking that it is an extension, so the byte[]
              	// cast below depends on the parser filling in value.
              	if (p.next() == 195)
                	throw new WVMessageException("Parse error: WAP ext data expected");

              	byte[] bytes = (byte[]) p.value;
              	result.values.put (path, new Integer (bytesToInt(bytes)));
              }
            	else if (pathType == BYTES_TYPE)
            	{
              	if (p.next() == 195)
                	throw new WVMessageException("Parse error: WAP ext data expected");

              	byte[] bytes = (byte[]) p.value;
              	result.values.put (path, bytes);
              }
            	else if (pathType == BOOLEAN_TYPE)
            	{
              	if (p.next() == 128)
                	throw new WVMessageException("Parse error: WAP ext data expected");

              	Integer i = (Integer) p.value;
              	result.values.put (path,
                  	i.intValue() == 44 ? new Boolean(true) : new Boolean(false));
              }
            	else if (pathType == STRING_TYPE)
            	{
              	String s = p.readText();
              	result.values.put (path, s);

              	// readText consumes the end tag, so the path is popped here, because no end-tag
              	// event will arrive for this element.
              	path = path.substring(0, path.lastIndexOf('/'));
              }
            	else throw new WVMessageException("Parse error: Unrecognised data"
                  	+ " type in path");
            }
          }
          break;

          // end tag
          case 3 :
          {
            // A path ending in "]" is an option entry closing; the current count is stored under
            // its path without the index.
            if (index >= 0 && path.lastIndexOf(']') == path.length() - 1)
            {
              String cleanPath = stripIndex(path);

              if (PATH_TYPES.containsKey(cleanPath) && PATH_TYPES.get(cleanPath) == INDEXED_TYPE)
                result.values.put(cleanPath, new Integer(index));
            }

            path = path.substring(0, path.lastIndexOf('/'));

            // Popping the root element empties the path, and that ends the parse.
            if (path == null || path.length() == 0) return result;
          }
          break;
        }
      }
    }
    catch(Exception e)
    {                
      // Any IOException is rethrown unchanged, including one wrapped in an XmlPullParserException,
      // so callers can tell I/O failures apart from bad content.
      e.printStackTrace();
      if (e instanceof IOException) throw (IOException) e;
      
      if (e instanceof XmlPullParserException)
      {
        Throwable te = ((XmlPullParserException)e).detail;
        
        if (te != null && te instanceof IOException)
          throw (IOException) te;
      }
        
      if (e instanceof WVMessageException) throw (WVMessageException) e;

      throw new WVMessageException(e.toString());                            
    }    

    return result;
  }
  
  /**
   * Puts the index in place of the first "?" only; with (2, "a[?]/b") it gives "a[2]/b". split
   * returns null for an empty path, which throws here.
   */
  public static String indexedPath(int index, String path)
  {
  	String[] components = split(path, "?", false);
    
    if (components.length > 1)
    	return components[0] + index + components[1];
    
    return path;
  }
  
  /**
   * Removes a trailing "[n]": "opt[3]" splits to {"opt","[","3","]"} and gives "opt". Only the
   * first part is kept, so any "[" earlier in the path loses the text that follows it.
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
   * Every character in chars acts as a delimiter. Empty terms are dropped, so "/a//b" gives
   * {"a","b"}. With delimitersAreResults each delimiter also becomes its own term. Returns null,
   * not an empty array, when nothing is left.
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

          if (buffer.length()!=0)
          {
          	terms.addElement (buffer.toString());
            buffer = new StringBuffer();
          }

   				if (delimitersAreResults)
        		terms.addElement (String.valueOf (c));
        }

      if (!match) buffer.append(c);
    }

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
   * Rebuilds the element tree from the flat paths. Hashtable order decides the order of sibling
   * elements, so the output order does not match the input order.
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
      String[] names = split(at < 0 ? path : path.substring(0, at), "/", false);

      for (int i=-1; ++i<names.length;)
      {
        name = names[i];

        PathNode current = (PathNode) parent.children.get(name);

        if (current==null)
        {
          current = new PathNode(name);
          parent.children.put(name, current);
        }

        parent = current;
      }

      // Only the deepest node gets a value; shared prefix nodes stay null unless their own path
      // has an entry.
      if (at < 0) parent.value = values.get(path);
      else parent.attributes.put(path.substring(at + 1), values.get(path));
    }

    // Write out tree

    WVSerializer s = new WVSerializer();

    s.start (out, null);

    s.reset();

    writeNode (s, root);

    s.end();
  }

  /**
   * Writes children first and then the node's value, so text or extension data follows any child
   * elements. The "[n]" suffixes added during parse are removed from tag names.
   */
  private void writeNode (WVSerializer s, PathNode currentNode)
    throws IOException
  {
    if (!currentNode.name.equals ("/"))
    {
      s.startTag(null, stripIndex(currentNode.name));

      for (Enumeration e = currentNode.attributes.keys(); e.hasMoreElements();)
      {
        String attrName = (String) e.nextElement();
        s.attribute(attrName, (String) currentNode.attributes.get(attrName));
      }

      for (Enumeration e = currentNode.children.keys();
          e.hasMoreElements();)
      {
        Object nodeKey = e.nextElement();
        PathNode child = (PathNode) currentNode.children.get(nodeKey);

        writeNode (s, child);
      }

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
      for (Enumeration e = currentNode.children.keys();
          e.hasMoreElements();)
      {
        Object nodeKey = e.nextElement();
        PathNode child = (PathNode) currentNode.children.get(nodeKey);

        writeNode (s, child);
      }
    }
  }
  
  public final Object get(String key)
  {
  	return values.get(key);
  }
  
  public final void set(String key, Object value)
  {
  	values.put (key, value);
  }
}
