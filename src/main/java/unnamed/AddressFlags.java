package unnamed;

public class AddressFlags 
{
    public int bits;
    public String title;
    
    public boolean hasFlag(int flagToCheck)
    {
        // True only if every bit of the mask is set; a zero mask is always true.
        return (bits & flagToCheck) == flagToCheck;
    }
    
    public void toggleFlag(int flagToToggle)
    {
        bits^=flagToToggle; // XOR to toggle a flag
    }
}
