import com.samsung.util.AudioClip;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One sound of sound.bin: type (unsigned byte), length (unsigned short), the bytes.
 */
public class Sound
{
    /** Type, priority and length in ms. */
    public int type, priority, duration;
    /** The clip made of the bytes. */
    public AudioClip clip;
    private byte[] data;

    public Sound(int index, DataInputStream in) throws IOException
    {
        type = in.readUnsignedByte();
        // Length is an unsigned short, so a sound holds 0 to 65535 bytes.
        data = new byte[in.readUnsignedShort()];
        // Throws EOFException when the stream ends before that many bytes.
        in.readFully(data);
    }

    public byte[] getData()
    {
        return data;
    }

    /** Drops the bytes once the clip holds them. */
    public void releaseData()
    {
        data = null;
    }
}
