package unnamed;

import java.util.Hashtable;

/**
 * A record kept in a RecordIndex: its bytes, and the key it sorts by in each of its indexes.
 */
public abstract class IndexedRecord 
{
    /**
     * Weights character i by 36^(11-i), so the eleventh character weighs 36 and no position weighs
     * 1. Null gives Long.MAX_VALUE and empty gives 0. Eleven 'Z' digits (36 each) total about
     * 4.9e18, below Long.MAX_VALUE.
     */
    public static long parseBase36(String aString)
    {
        if(aString==null)
            return Long.MAX_VALUE;
        long retVal=0;
        int len=aString.length();
        // NOTE we only get first 11 chars of aString  
        for(int i=0;i<11 && i<len;i++)
        {
            // Upper-casing makes keys case-insensitive, so "bob" and "BOB" give the same value.
            int n=Character.toUpperCase(aString.charAt(i));
            // shift this into the retVal depending on where it is in the string
            if(n>=(int)'0' && n<=(int)'9')
                n=n-(int)'0'+1;
            else if(n>=(int)'A' && n<=(int)'Z')
                n=n-(int)'A'+11;
            else
                n=1;
            if(n!=-1)
                retVal+=n* power(36,11-i);
        }
        return retVal;
    }
    
    /**
     * Any exp of 0 or less gives 1; power(36,11) is 131621703842267136.
     */
    public static long power(int base,int exp)
    {
       if(0==exp)
          return (long)1;
       long result=(long)1;
       for(int i=0;i<exp;i++)
          result*=(long)base;
       return result;
    }
    
    public abstract byte[] toBytes();
    
    public abstract IndexedRecord fromBytes(byte[] arr);
    
    public abstract byte getIndexCount();
    
    public abstract long getIndexValue(byte index);
    
    public Hashtable getSuccessors()
    {
       // The default returns null, not an empty table.
       return null;
    }
}
