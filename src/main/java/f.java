import java.io.DataInputStream;
import java.io.IOException;

/**
 * One sound of sound.bin: type (unsigned byte), length (unsigned short), the bytes.
 */
public class f
{
    /** Type, priority and length in ms. */
    public int b, c, a_3;
    /** The clip made of the bytes. */
    public Object a_2;
    private byte[] data;

    public f(int index, DataInputStream in) throws IOException
    {
        b = in.readUnsignedByte();
        data = new byte[in.readUnsignedShort()];
        in.readFully(data);
    }

    public byte[] a()
    {
        return data;
    }

    /** Drops the bytes once the clip holds them. */
    public void a_2()
    {
        data = null;
    }
}
