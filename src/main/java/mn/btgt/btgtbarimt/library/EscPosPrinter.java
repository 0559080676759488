/*
 * Builds an ESC/POS print job in memory: the formatting calls append command bytes and the text
 * calls append encoded text to one buffer. prepare() puts a printer reset, the code page selection
 * and, when asked for, the stored logo in front of that buffer and returns the whole job. Images
 * and QR codes both go through raster(), which turns a dark-pixel test into a packed 1-bit raster
 * command. A printer object handles one job; clearData() empties the content so it can be reused
 * with the same font, code page and logo setting.
 */
package mn.btgt.btgtbarimt.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.function.BiPredicate;

import mn.btgt.btgtbarimt.R;

/**
 * Collects the ESC/POS commands of one print job; prepare() gives the bytes for the printer.
 * With the font "ASCII" Cyrillic text goes out in the selected code page, any other font writes
 * it in Latin letters.
 */
public class EscPosPrinter {
    /**
     * The standard ESC/POS command prefix bytes.
     */
    private static final int ESC = 0x1B, GS = 0x1D, FS = 0x1C;
    // ESC t 17 is PC866 on the printers; the other Cyrillic pages are read as Windows-1251.
    private static final int CODEPAGE_PC866 = 17;
    private static final String CYRILLIC = "АБВГДЕЁЖЗИЙКЛМНОӨПРСТУҮФХЦЧШЩЪЫЬЭЮЯ";
    /**
     * LATIN[i] spells the i-th letter of CYRILLIC, and both hold 35 entries; for example Ө at
     * index 16 becomes "U" and Ц becomes "Ts".
     */
    private static final String[] LATIN = {"A", "B", "V", "G", "D", "Ye", "Yo", "J", "Z", "I", "I", "K",
            "L", "M", "N", "O", "U", "P", "R", "S", "T", "U", "U", "F", "H", "Ts", "Ch", "Sh", "Sh", "I",
            "Y", "I", "E", "Yu", "Ya"};

    private final String font;
    private final int codePage;
    private final boolean showLogo;
    /**
     * Holds only the job content; prepare() adds the header in front of it.
     */
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public EscPosPrinter(String font, int codePage, Boolean showLogo) {
        this.font = font;
        this.codePage = codePage;
        // A null showLogo counts as false.
        this.showLogo = Boolean.TRUE.equals(showLogo);
    }

    public void set_align(String align) {
        // ESC a n with n 0 for left, 1 for centre and 2 for right; any other string aligns left.
        write(ESC, 'a', "CENTER".equals(align) ? 1 : "RIGHT".equals(align) ? 2 : 0);
    }

    /** "B" prints bold, anything else normal. */
    public void set_charType(String type) {
        write(ESC, 'E', "B".equals(type) ? 1 : 0);
    }

    /** Prints the text and ends the line. */
    public void text(String text) {
        byte[] bytes = encode(text);
        data.write(bytes, 0, bytes.length);
        // Each call ends with a line feed, so text("") just feeds one blank line.
        data.write('\n');
    }

    /** Prints the bitmap as a raster image of width x height dots. */
    public void image(Bitmap bitmap, int width, int height) {
        // Scaling without filtering keeps hard pixel edges. A pixel prints as a dot only when it
        // is at least half opaque and its weighted brightness is below 128. For example, pure red
        // gives 255*299/1000 = 76 and prints; transparent pixels never print.
        final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, false);
        raster(width, height, (x, y) -> {
            int c = scaled.getPixel(x, y);
            int luma = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            return Color.alpha(c) >= 128 && luma < 128;
        });
    }

    /** Prints the text as a QR code of about width x height dots; an empty text prints none. */
    public void qrcode(String text, int width, int height) {
        // Nothing is appended for null or empty text.
        if (text == null || text.isEmpty()) return;
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
            // The matrix's own size is used for the raster, because the writer can return a size
            // different from the one asked for.
            raster(matrix.getWidth(), matrix.getHeight(), matrix::get);
        } catch (WriterException e) {
            // On an encoding error nothing is appended and the job goes on.
            e.printStackTrace();
        }
    }

    /** Feeds the paper past the cutter and cuts it. */
    public void cut() {
        write(GS, 'V', 66, 0);
    }

    /** The whole job: printer reset, code page, the stored logo when asked for, then the content. */
    public byte[] prepare() {
        // Built fresh on each call and data is left as it is, so calling prepare() twice gives the
        // same bytes.
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        job.write(ESC);
        // ESC @ comes first, since it returns the printer to its power-on modes and would undo the
        // code page chosen after it.
        job.write('@');
        job.write(ESC);
        job.write('t');
        // ByteArrayOutputStream.write keeps only the low 8 bits, so the code page goes out as one
        // byte.
        job.write(codePage);
        if (showLogo) {
            // FS p 1 0 prints stored image number 1 in normal mode.
            job.write(FS);
            job.write('p');
            job.write(1);
            job.write(0);
        }
        job.write(data.toByteArray(), 0, data.size());
        return job.toByteArray();
    }

    public void clearData() {
        data.reset();
    }

    /** A test page for an 80 mm printer: the receipt's head and foot, the alphabet and a ruler. */
    public static byte[] getTestData80(String font, int codePage, Context context) {
        // The logo is left out so the test page depends only on the font and the code page.
        EscPosPrinter p = new EscPosPrinter(font, codePage, false);
        p.set_align("CENTER");
        p.set_charType("B");
        p.text(StaticLib.company_name);
        p.set_charType("NORMAL");
        p.text(StaticLib.padaan_head);
        p.text(context.getString(R.string.action_printerTest));
        p.set_align("LEFT");
        p.text("Code page: " + codePage + ", font: " + font);
        // Both cases of the full alphabet show how the chosen font and code page render Cyrillic.
        p.text(CYRILLIC);
        p.text(CYRILLIC.toLowerCase());
        p.text("0123456789");
        // A 48-character ruler shows how many columns fit on one line.
        p.text("123456789012345678901234567890123456789012345678");
        p.set_align("CENTER");
        p.text(StaticLib.padaan_foot);
        p.text(StaticLib.myAppVersion(context));
        p.text("");
        p.cut();
        return p.prepare();
    }

    /**
     * Each int is written as its low byte.
     */
    private void write(int... bytes) {
        for (int b : bytes) data.write(b);
    }

    private void raster(int width, int height, BiPredicate<Integer, Integer> dark) {
        // Rows are padded to whole bytes: a width of 200 gives 25 bytes and a width of 203 gives
        // 26, with the last 5 bits of each row left blank.
        int rowBytes = (width + 7) / 8;
        // GS v 0 in normal mode, with the row byte count and the height as little-endian pairs;
        // for example a height of 300 gives 44 then 1.
        write(GS, 'v', '0', 0, rowBytes % 256, rowBytes / 256, height % 256, height / 256);
        for (int y = 0; y < height; y++) {
            for (int xb = 0; xb < rowBytes; xb++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xb * 8 + bit;
                    // The leftmost pixel goes in the highest bit, and x < width keeps the padding
                    // bits blank.
                    if (x < width && dark.test(x, y)) b |= 0x80 >> bit;
                }
                data.write(b);
            }
        }
    }

    private byte[] encode(String text) {
        if ("ASCII".equals(font)) {
            // Mongolian Ө and Ү stand where the Cyrillic code pages keep Є and Ї.
            String s = text.replace('Ө', 'Є').replace('ө', 'є').replace('Ү', 'Ї').replace('ү', 'ї');
            // Code page 17 uses IBM866 and any other number uses windows-1251; getBytes turns
            // characters missing from the charset into its replacement byte.
            return s.getBytes(Charset.forName(codePage == CODEPAGE_PC866 ? "IBM866" : "windows-1251"));
        }
        StringBuilder latin = new StringBuilder();
        for (char c : text.toCharArray()) {
            // The upper-case lookup lets one table serve both cases; a lower-case letter gets its
            // spelling lower-cased, so "ш" becomes "sh". The US-ASCII encoding then turns any
            // other non-ASCII character into a replacement byte.
            int i = CYRILLIC.indexOf(Character.toUpperCase(c));
            if (i < 0) latin.append(c);
            else latin.append(Character.isUpperCase(c) ? LATIN[i] : LATIN[i].toLowerCase());
        }
        return latin.toString().getBytes(Charset.forName("US-ASCII"));
    }
}
