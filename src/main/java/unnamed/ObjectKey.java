/*
 * A three-part identifier (`appId`, `instId`, `objectId`) that is read and written as int, int,
 * long. That is 16 bytes, in the same order both ways. Equality compares all three parts. A key is
 * valid only when no part is -1 and the parts are not all zero.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ObjectKey {

	public int appId = -1;
	public int instId = -1;
	public long objectId = -1;

	public ObjectKey(int appId, int instId, long objectId) {
		this.appId = appId;
		this.instId = instId;
		this.objectId = objectId;
	}

	public ObjectKey(DataInput in) {
		try {
			this.appId = in.readInt();
			this.instId = in.readInt();
			this.objectId = in.readLong();
		} catch (Throwable $ex) {
			// Rethrows any read failure, including a checked `IOException`, even though the
			// constructor declares none.
			throw rethrow($ex);
		}
	}

	public void write(DataOutput out) throws IOException {
		out.writeInt(appId);
		out.writeInt(instId);
		out.writeLong(objectId);
	}

	public boolean isValid() {
		return appId != -1 && instId != -1 && objectId != -1 && !(appId == 0 && instId == 0 && objectId == 0);
	}

	public boolean equals(Object o) {
		if (!(o instanceof ObjectKey)) {
			return false;
		}

		// `equals` accepts only other `ObjectKey` instances, and `matches` returns false for null.
		return matches((ObjectKey) o);
	}

	public boolean matches(ObjectKey other) {
		if (other == null) {
			return false;
		}

		return other.appId == appId && other.instId == instId && other.objectId == objectId;

	}

	public int hashCode() {
		return (int) computeHash();
	}

	public long computeHash() {
		// `appId * Integer.MAX_VALUE` is an int product before it is widened. For appId 1, instId
		// 2, objectId 3 the sum is 2147483647 + 98301 + 2 = 2147581950, and `hashCode` casts it to
		// the int -2147385346.
		return Math.abs(this.appId * Integer.MAX_VALUE + this.objectId * 0x7FFF + this.instId);
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();

		// Each part is followed by a comma and space, including the last one.
		buffer.append("appId=").append(this.appId).append(", ");
		buffer.append("instId=").append(this.instId).append(", ");
		buffer.append("oId=").append(this.objectId).append(", ");

		return buffer.toString();
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to `T` lets a checked exception escape without a throws clause; the
		// return type only lets callers write `throw rethrow(...)`.
		throw (T) thrown;
	}
}
