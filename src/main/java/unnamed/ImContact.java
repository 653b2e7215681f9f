/*
 * Stores one contact record with a kind, label, text, payload key, lock flag, position, hint,
 * priority and comment, and turns it into bytes and back through Data streams. toBytes writes the
 * base key and then each field, and the stream constructor passes the stream to the base
 * constructor before reading the fields in the same order, so the two must change together.
 * getIndexValue gives a long sort key for each of five indexes, built from the lock flag and kind,
 * the key or payload hash, or a base-36 reading of the shown text.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

public class ImContact extends BaseObject 
{
   public byte kind;
   public String label;
   public String text;
   public ObjectKey payload;
   public boolean locked;
   public int index;
   public String hint;
   public byte priority;
   public String comment;
   
   /**
    * Null strings become empty, so writeUTF in toBytes, which throws on null, and displayText can
    * use them; locked starts false.
    */
   public ImContact(String aLabel,String aText,ObjectKey aPayload,byte aKind,int aIndex,String aHint,byte aPriority)
   {
      super(0,0,0L);
      label=aLabel==null?"":aLabel;
      text=aText==null?"":aText;
      payload=aPayload;
      kind=aKind;
      index=aIndex;
      hint=aHint==null?"":aHint;
      priority=aPriority;
      comment="";
   }
   
   public ImContact(DataInputStream data)
   {
      super(data);
      try
      {
         // This first kind value is replaced by the second copy read after the payload; the order
         // mirrors toBytes exactly.
         kind=data.readByte();
         label=data.readUTF();
         text=data.readUTF();
         payload=new ObjectKey(data);
         kind=data.readByte(); // the kind byte is stored a second time
         locked=data.readBoolean();
         index=data.readInt();
         hint=data.readUTF();
         priority=data.readByte();
         comment=data.readUTF();
      }
      catch(Throwable e)
      {
         // rethrow lets a checked IOException leave the constructor unwrapped even though none is
         // declared.
         throw rethrow(e);
      }
   }
   
   public Hashtable getSuccessors()
   {
      Hashtable result=new Hashtable();
      // Maps byte 0 to 2 and byte 3 to 0; a new table is built on each call.
      result.put(new Byte((byte)0),new Byte((byte)2));
      result.put(new Byte((byte)3),new Byte((byte)0));
      return result;
   }
   
   public IndexedRecord fromBytes(byte[] data)
   {
      ByteArrayInputStream bais=new ByteArrayInputStream(data);
      DataInputStream dis=new DataInputStream(bais);
      return new ImContact(dis);
   }
   
   public byte[] toBytes()
   {
      try
      {
         ByteArrayOutputStream baos=new ByteArrayOutputStream(); 
           DataOutputStream dos=new DataOutputStream(baos);
           super.key.write(dos);// object key
           dos.writeByte(kind);// contact kind
           dos.writeUTF(label);
           dos.writeUTF(text);
           payload.write(dos);
           dos.writeByte(kind);
           dos.writeBoolean(locked);
           dos.writeInt(index);
           dos.writeUTF(hint);
           dos.writeByte(priority);
           dos.writeUTF(comment);
           dos.flush();
           byte[] result=baos.toByteArray(); 
           return result;
      }
      catch(Throwable e)
      {
         throw rethrow(e);
      }
   }
   
   /**
    * Kinds 3, 6 and 7 count as terminal; index 0 uses this to rank unlocked records.
    */
   public boolean isTerminal()
   {
      switch(kind)
      {
         case 3:
         case 6:
         case 7:
            return true;
         default:
            return false;
      }
   }
   
   public long getIndexValue(byte index)
   {
      switch(index)
      {
         // Locked records sort first (0), then unlocked terminal kinds (1), then the rest (2).
         case 0:
            if(locked)
               return 0L;
            else
               return isTerminal() ? 1L : 2L;
         case 1:
            return key.computeHash();
         case 2:
            return IndexedRecord.parseBase36(displayText());
         case 3:
            return payload.computeHash();
         case 4:
            // Prefixes the position as one character counted from '0', so position 2 with text
            // "ab" gives "2ab"; for positions 0 to 9 this sorts by position first, then by the
            // first ten text characters.
            String tPixel=(char)((int)'0'+this.index)+displayText();
            return IndexedRecord.parseBase36(tPixel);
         default:
            throw new IllegalArgumentException("illegal index value "+index);
      }
   }
   
   /**
    * Falls back to label when text is null or empty.
    */
   public String displayText()
   {
      // display text overrides name
      if(null!=text && !text.equals(""))
         return text;
      return label;
   }

   public byte getIndexCount()
   {
      // Must match the cases getIndexValue accepts, 0 to 4; any other index throws
      // IllegalArgumentException.
      return 5;
   }

   /**
    * Throws the given Throwable as an unchecked type so checked exceptions pass out without
    * wrapping; the return type only lets callers write throw rethrow(e).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
   {
      throw (T) thrown;
   }
}
