/*
 * Draws an integer as a row of digit frames from one indexed image. setup fixes the slot count,
 * spacing, justification and position, setValue turns the value into frame numbers, and draw moves
 * the parent's frame and x-position across them.
 */
import java.io.InputStream;

public class NumberImage extends IndexedImage {

    private int[] digits;
    private int digitCount = 0;
    public int decimals = 0;
    private int spacing = 0;
    private int mode = 0;
    private int value = 0;
    private int maxValue = 0;

    public NumberImage(InputStream source, int replaceDigits,
            int replaceMaxValue, int widthBetweenDigits,
            int destinationX, int destinationY, int justify) {
        super(source);
        setup(replaceDigits, replaceMaxValue, widthBetweenDigits,
                destinationX, destinationY, justify);
    }

    private void setup(int replaceDigits, int replaceMaxValue,
            int widthBetweenDigits, int destinationX,
            int destinationY, int justify) {
        digitCount = replaceDigits;
        // Slot 0 holds the sign and slots 1 onward hold the digits, so digitCount must exceed the
        // longest value's digit count.
        digits = new int[digitCount];
        spacing = widthBetweenDigits;
        mode = justify;

        decimals = 0;

        //mode 2: always draw every digit slot
        if (mode == 2) {
            maxValue = replaceMaxValue;
        } else {
            setValue(replaceMaxValue);
            // Outside mode 2, maxValue is 10 to the power digitCount-1, minus one; 4 slots give
            // 999.
            maxValue = 1;
            for (int i = 1; i < digitCount; ++i) {
                maxValue *= 10;
            }
            --maxValue;
        }

        super.setPosition((short) destinationX, (short) destinationY);
    }

    public void setValue(int newValue) {
        value = newValue;
        formatDigits();
    }

    //frame 12 is the minus sign, frame 0 is empty, frames 1..10 are the digits 0..9
    private void formatDigits() {
        int tmpValue = value;

        if (tmpValue < 0) {
            tmpValue *= -1;
            digits[0] = 12;
        } else {
            digits[0] = 0;
        }

        // Example: -47 sets digits[0] to 12, digits[1] to 5 and digits[2] to 8.
        int nd = countDigits(tmpValue);

        // decimals pads with leading zeros: decimals 3 and value 7 give frames 1, 1, 8.
        if (decimals > nd) {
            nd = decimals;
        }

        for (int i = nd; i >= 1; --i) {
            digits[i] = 1 + (tmpValue % 10);
            tmpValue /= 10;
        }

        for (int i = nd + 1; i < digitCount; ++i) {
            digits[i] = 0;
        }
    }

    private int countDigits(int nValue) {
        int nd = 0;

        // A negative value counts one extra slot for the minus sign, which draw relies on.
        if (nValue < 0) {
            nValue *= -1;
            nd = 1;
        }

        do {
            nValue /= 10;
            ++nd;
        } while (nValue != 0);

        int n;
        if ((n = decimals - nd) > 0) {
            nd += n;
        }

        return nd;
    }

    public void draw() {

        //remember last screen x-position
        short x = super.posX;
        //number of digits to draw and index of the first one
        int digitsLeft = digitCount;
        int counter = 0;

        if (mode != 2) {
            digitsLeft = countDigits(value);
            // With no sign, drawing starts at slot 1 and skips the empty slot 0: 47 draws two
            // frames, while -47 draws three starting at slot 0.
            counter = (digits[0] == 0) ? 1 : 0;
        }

        //mode 1: right-justified at the x-position
        if (mode == 1) {
            // Shifts left so the last digit lands at x: three digits at spacing 6 start at x-12.
            super.posX = (short) (x - (digitsLeft - 1) * spacing);
        }

        do {
            //call the parent's functions to draw this digit
            super.setFrame(digits[counter]);
            super.draw();
            super.posX += spacing;
            ++counter;
        } while (--digitsLeft != 0);

        // Restoring the saved x keeps repeated draws from drifting.
        super.posX = x;

    }

}
