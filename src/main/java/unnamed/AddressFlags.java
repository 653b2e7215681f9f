/*
 * Holds a label and an int bit set, testing and flipping flags by mask.
 */
package unnamed;

public class AddressFlags 
{
    public int flags;
    public String label;
    
    public boolean hasFlag(int flagToCheck)
    {
        return (flags & flagToCheck) == flagToCheck;
    }
    
    public void toggle(int flagToToggle)
    {
        flags^=flagToToggle; // XOR to toggle a flag
    }
}
