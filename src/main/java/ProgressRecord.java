/*
 * Holds a slot number and three ints, accessed by index 0 to 2, and serializes them as four ints.
 * save and load use the same order: slot, then A, B and C. An IOException is printed, and fields
 * already read keep their new values.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ProgressRecord
{
    public int slot;
    private int valueA;
    private int valueB;
    private int valueC;
    
    public ProgressRecord(final int slot) {
        this.valueA = 0;
        this.valueB = 0;
        this.valueC = 0;
        this.slot = slot;
    }
    
    /**
     * Indices other than 0 to 2 are ignored here. getValue returns -1 for them, which cannot be
     * told apart from a stored -1.
     */
    public final void setValue(final int n, final int n2) {
        switch (n) {
            case 0: {
                this.valueA = n2;
                break;
            }
            case 1: {
                this.valueB = n2;
                break;
            }
            case 2: {
                this.valueC = n2;
                break;
            }
        }
    }
    
    public final int getValue(final int n) {
        switch (n) {
            case 0: {
                return this.valueA;
            }
            case 1: {
                return this.valueB;
            }
            case 2: {
                return this.valueC;
            }
            default: {
                return -1;
            }
        }
    }
    
    public final void save(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(this.slot);
            dataOutputStream.writeInt(this.valueA);
            dataOutputStream.writeInt(this.valueB);
            dataOutputStream.writeInt(this.valueC);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    public final void load(final DataInputStream dataInputStream) {
        try {
            this.slot = dataInputStream.readInt();
            this.valueA = dataInputStream.readInt();
            this.valueB = dataInputStream.readInt();
            this.valueC = dataInputStream.readInt();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
