import java.util.Hashtable;
import java.util.Vector;

/** Tree-style .ini configuration parser. */
public final class IniConfig
{
    /** List of section names. */
    private Vector keys;
    /** List of per-section key/value tables. */
    private Vector tables;
    /** Key/Value separator character. */
    private char separator;

    /**
     * Creates an empty configuration holding only the root section
     * @param capacity unused
     */
    public IniConfig(int capacity)
    {
        // Index i of keys names the table at index i of tables; every add or clear keeps the two
        // vectors the same length.
        keys = new Vector();
        tables = new Vector();
        
        // write root table
        tables.addElement(new Hashtable());
        // An empty name at index 0 marks the root table, which holds keys that appear before any
        // section header.
        keys.addElement(new String());
        
        // default values
        separator = '=';
    }
    
    /**
     * Configuration retrieve utility method
     * @param section section location
     * @param key key to retrieve
     * @return true if node or value exists
     */
    private boolean hasKey(String section, String key)
    {
        int index;
        // A null section reads from the root table at index 0; an unknown section name yields -1
        // and so counts as absent.
        if ((index = ((section == null) ? 0 : keys.indexOf(section))) == -1)
            return false;
        
        return ((Hashtable)tables.elementAt(index)).containsKey(key);
    }
    
    /**
     * Retrieve string value from INI configuration
     * @param section section location
     * @param key key to retrieve
     * @param defValue default value
     * @return key value or default
     */
    public final String getString(String section, String key, String defValue)
    {
        if (!hasKey(section, key))
            return defValue;
        
        // Safe only because hasKey already confirmed both the section and the key exist.
        return (String)((Hashtable)tables.elementAt
                        ((section == null) ? 0 : keys.indexOf(section))).get(key);
    }
    
    /**
     * Retrieve signed integer value from INI configuration
     * @param section section location
     * @param key key to retrieve
     * @param defValue default value
     * @return key value or default
     */
    public final int getInt(String section, String key, int defValue)
    {
        int index;
        // The index is looked up once and reused below, unlike the other getters, which look it up
        // twice.
        if ((index = ((section == null) ? 0 : keys.indexOf(section))) == -1 || !hasKey(section, key))
            return defValue;
            
        return Integer.parseInt((String)((Hashtable)tables.elementAt(index)).get(key));
    }
    
    /**
     * Retrieve 32-bit hex integer value from INI configuration
     * @param section section location
     * @param key key to retrieve
     * @param defValue default value
     * @return key value or default
     */
    public final int getHexInt(String section, String key, int defValue)
    {
        if (!hasKey(section, key))
            return defValue;
            
        // Parsed as a long and narrowed so values from 80000000 to FFFFFFFF come back as negative
        // ints, e.g. "FFFFFFFF" gives -1.
        return (int)Long.parseLong((String)((Hashtable)tables.elementAt
                           ((section == null) ? 0 : keys.indexOf(section))).get(key), 16);
    }
    
    /**
     * Retrieve boolean value from INI configuration
     * @param section section location
     * @param key key to retrieve
     * @param defValue default value
     * @return key value or default
     */
    public final boolean getBoolean(String section, String key, boolean defValue)
    {
        if (!hasKey(section, key))
            return defValue;
        
        String s = (String)((Hashtable)tables.elementAt
                    ((section == null) ? 0 : keys.indexOf(section))).get(key);
        
        // Any text other than "true", ignoring case and surrounding spaces, reads as false.
        return s.toLowerCase().trim().equals("true");
    }
    
    /** Clear INI configuration. */
    public final void clear()
    {
        keys.removeAllElements();
        tables.removeAllElements();
        
        // write root table
        tables.addElement(new Hashtable());
        keys.addElement(new String());
    }
    
    /**
     * Load INI configuration from stream
     * @param file loaded INI stream
     */
    public final void load(LineReader file)
    {
        String s;
        int i;
        
        // Loading always replaces earlier content rather than merging into it.
        clear();
        
        while (true)
        {
            s = file.readLine();
            // An empty line ends the loop only when the reader is at its end; earlier empty lines
            // are skipped.
            if (file.isAtEnd() && s.length() == 0) return;
            if (s.length() == 0) continue;
           
            s = LineReader.transform(s, file.getMode());
            
            switch (s.charAt(0))
            {
               case '[':  // section
                          // Drops the first and last characters, so "[main]" becomes section
                          // "main"; a repeated header adds a second entry that indexOf never
                          // finds.
                          keys.addElement(s.substring(1, s.length() - 1));
                          tables.addElement(new Hashtable());
                          break;
               case '#':  // comment
                          break;
               default:   // otherwise
                          // Keys go into the most recently opened section, or the root table
                          // before any header. A line without the separator holds no key.
                          i = s.indexOf(separator);
                          if (i != -1)
                              ((Hashtable)tables.lastElement()).put
                                      (s.substring(0, i).trim(), s.substring(i + 1).trim());
                          break;
            }
        }
    }
}
