package unnamed;

/**
 * Plain data holder; fields are set and read elsewhere.
 */
public class ByteTables {

	public byte[] data;
	public static byte[] marker = new byte[]{(byte) 'A', (byte) 'a', (byte) '0', (byte) '!', (byte) ';'}; // 0x41, 0x61, 0x30, 0x21, 0x3B
	public byte flag;
	public short[] rowHeights;
	public short[] rowTops;
	public short[] primaryShorts;
	public short[] secondaryShorts;
}
