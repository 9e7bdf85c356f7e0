/* Stand-in for the manager's ByteBuffer helpers. */
package com.dranotix.commoncore.util;

import java.nio.ByteBuffer;

public class ByteBufferUtilities
{
	/** The bytes written so far (0 to position). */
	public static byte[] splice(ByteBuffer buffer)
	{
		ByteBuffer b = buffer.duplicate();
		b.flip();
		byte[] out = new byte[b.remaining()];
		b.get(out);
		return out;
	}
}
