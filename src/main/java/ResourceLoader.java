import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/*
 * Loads packed resources, images and localized strings from the JAR, and reads the
 * application properties from the "p" resource. It caches the current data input
 * stream so that sequential reads in the same resource file skip forward instead of
 * reopening it, and keeps loaded resources and strings in arrays.
 */
 
public final class ResourceLoader {
    static final int RESOURCE_COUNT = 620;
    static final int STRING_COUNT = 217;
    static final int IMAGE_COUNT = 5;
    static final int BINARY_COUNT = RESOURCE_COUNT - IMAGE_COUNT;
    static final int FILE_COUNT = 3;

    static final int IS_IMAGE = 0x80000000;
    static final int NUMBER_MASK = 0x7FFFFFFF;
    static final int OFFSET_MASK = 0x7FFF;
    static final int FILE_SHIFT = 16;

    static final int CLOSED = -2;
    static final int UNUSED = 0;

    static final int NOT_IN_STRING_STORE = -1;


    private static ResourceLoader instance;

    private static int[] resourceOffsets;         // array of "offsets" for resources 
    private static int[] stringOffsets; // array of "offsets" for strings

    private static int streamPosition = CLOSED;   // current position in stream
    private static DataInputStream currentStream; // current InputStream
    private static String currentResourceName;
    private static int stringIndex = CLOSED;                // current number in stringStream
    private static DataInputStream  stringStream; // current stringStream

    // Published resources
    private static Image[]  images;               // array of images from the resource file
    private static String[]  strings;             // array of strings from the localized resource file
    private static byte[][] binaryResources;               // array of loaded binary resources

    // What resource files we have access to
    private static String[] localeNames;                 // localized array of names
    private static String[] localeCodes;                 // localized array of 2-letter country/culture codes
    private static int localeIndex = 0;              // number of the locale file currently loaded

    private ResourceLoader() { }

    /** 
     * Reads the properties and resource offsets and preloads all resources and the stored locale.
     */
    public static final void load() {
        if (instance == null) instance = new ResourceLoader();
        try {
            // get properties
            readProperties();

            // ------------------- preload Image and Resources
            // open r0 as the current stream
            currentResourceName = "r0";
            currentStream = new DataInputStream((instance.getClass()).getResourceAsStream(currentResourceName));

            // build indexes array: an offset per resource, then each packed file's end offset
            resourceOffsets = new int[RESOURCE_COUNT + FILE_COUNT];

            // populate resource indexes
            for (int i = 0; i < resourceOffsets.length; i++) {
                resourceOffsets[i] = currentStream.readInt();
            }
            // The header holds RESOURCE_COUNT + FILE_COUNT ints of 4 bytes each, so for example
            // 623 ints leave the stream at byte 2492.
            streamPosition = resourceOffsets.length * 4;
            int fileNumber = 0;

            // load all images
            images = new Image[IMAGE_COUNT];
            for (int i = 0; i != IMAGE_COUNT; ++ i) {
                // Non-negative offsets are packed; an offset of 0 marks the first resource of the
                // next packed file, so the file number is raised before it is encoded in bits 16
                // and up.
                if (resourceOffsets[i] >= UNUSED) { // stored in a packed resource file? offset 0 starts the next file
                    if (resourceOffsets[i] == UNUSED) ++ fileNumber;
                    images[i - UNUSED] = getImage(i | (fileNumber << FILE_SHIFT));
                }
            }

            // load all data resources
            binaryResources = new byte[BINARY_COUNT][];
            for (int i = IMAGE_COUNT; i != RESOURCE_COUNT; ++ i) {
                if (resourceOffsets[i] >= UNUSED) { // stored in a packed resource file? offset 0 starts the next file
                    if (resourceOffsets[i] == UNUSED) ++ fileNumber;                  
                    binaryResources[i - IMAGE_COUNT] = readResource(i | (fileNumber << FILE_SHIFT));                
                }
            }

            // load images stored in their own files
            for (int i = 0; i != IMAGE_COUNT; ++ i) {
                if (resourceOffsets[i] < UNUSED) 
                    images[i - UNUSED] = getImage(i | IS_IMAGE);             
            }

            // load data resources stored in their own files
            for (int i = IMAGE_COUNT; i != RESOURCE_COUNT; ++i) {
                if (resourceOffsets[i] < UNUSED) 
                    binaryResources[i - IMAGE_COUNT] = readResource(i | IS_IMAGE);
            }

            // ------------------- preload language stuff
            stringIndex = CLOSED;
            strings = new String[STRING_COUNT];

            stringOffsets = new int[STRING_COUNT];

            // Load the locale stored in int slot 2
            loadLocale(RecordStorage.getIntSlot(2));
        } catch (Exception e) { }              
    }

    /**
     * Purpose: reads resource to memory and returns its bytes.
     * @param resource AND'd with 0x7FFF is the resource number
     * @return Returns a byte[] array if successful, otherwise null array.
     */
    public static final byte[] readResource(int resource) {
        byte[] resourceBytes = null;

        if (resource != -1) {
            // make sure that it's not stored in an internal array
            if ((resource & OFFSET_MASK) >= IMAGE_COUNT) resourceBytes = binaryResources[(resource & OFFSET_MASK) - IMAGE_COUNT];

            // if nothing was found, load from disk
            if (resourceBytes == null) {
                try {
                    DataInputStream in = null;
                    final int fileNumber = (resource & NUMBER_MASK) >> FILE_SHIFT;

                    if (streamPosition == CLOSED || 
                            resourceOffsets[resource & OFFSET_MASK] < streamPosition || 
                            !currentResourceName.equals("r" + fileNumber) ||
                            (resource & IS_IMAGE) != UNUSED)
                    {
                        if (currentStream != null) {
                            currentStream.close();
                            currentStream = null;
                        }

                        // open a new stream
                        currentResourceName = "r" + fileNumber;

                        // get the resource bytes
                        in = openResourceStream(resource);
                    }
                    else {
                        // skip forward in the current stream
                        currentStream.skipBytes(resourceOffsets[resource & OFFSET_MASK] - streamPosition);
                        in = currentStream;
                    }

                    // allocate the resource size and read it
                    resourceBytes = new byte[getResourceSize(resource)];
                    in.readFully(resourceBytes);

                    if ((resource & IS_IMAGE) == UNUSED) {
                        // The cached stream is kept only for packed files, and the position is
                        // advanced past the bytes just read so that the next forward request can
                        // skip by the offset difference.
                        streamPosition = resourceOffsets[resource & OFFSET_MASK] + resourceBytes.length;
                        currentStream = in;
                    }
                    else {
                        // Standalone image files are read whole and closed, and the cache is
                        // dropped so the next packed read reopens its file.
                        streamPosition = CLOSED;
                        in.close();
                    }

                } catch (Exception e) {
                    // A failed read returns nothing, and the cached stream, now at an unknown
                    // position, is reopened by the next read.
                    resourceBytes = null;
                    streamPosition = CLOSED;
                }
            }
        }
        return resourceBytes;
    }

    /* Opens a resource stream from the JAR file. It needs to be closed by
     * the opening method!
     * @param resource AND'd with 0x7FFF is the resource number
     * @return A DataInputStream which needs to be closed by the calling method.
     */
    public static final DataInputStream openResourceStream(int resource) {
        DataInputStream in = null;
        if (resource != -1) {
            try {
                if ((resource & OFFSET_MASK) >= IMAGE_COUNT) {
                    final int binaryIndex = (resource & OFFSET_MASK) - IMAGE_COUNT;
                    if (binaryResources[binaryIndex] != null)
                        in = new DataInputStream(new ByteArrayInputStream(binaryResources[binaryIndex]));
                }

                if (in == null) {
                    final String fileName = ((resource & IS_IMAGE) != UNUSED) ? (resource & OFFSET_MASK) + ""
                    : "r" + ((resource & NUMBER_MASK) >> FILE_SHIFT);

                    in = new DataInputStream((instance.getClass()).getResourceAsStream(fileName));

                    // A packed resource starts at its offset inside the file; a fresh stream is
                    // therefore skipped there before being returned.
                    if ((resource & IS_IMAGE) == UNUSED) in.skipBytes(resourceOffsets[resource & OFFSET_MASK]);
                }              
            } catch (Exception e) { }
        }

        // Any stream returned here is owned by the caller, so the cached position is always
        // invalidated.
        streamPosition = CLOSED;
        return in;
    }

    /**
     * Returns a preloaded image, or creates it from the bytes of readResource().
     *
     * @param resource AND'd with 0x7FFF is the resource number
     * @return Image was loaded. If the image could not be loaded, return null.
     */
    public static final Image getImage(final int resource) {
        Image img = null;
        // Images are indexed by resource number alone; a preloaded image is returned without any
        // reading.
        if (resource != -1 && (img = images[(resource & OFFSET_MASK) - UNUSED]) == null) {
            final byte[] bytes = readResource(resource);
            try {
                // If readResource fails, bytes is null and the exception thrown here leaves the
                // result as null.
                img = Image.createImage(bytes, 0, bytes.length);            
            } catch (final Exception e) { }
        }

        return img;
    }

    public static final int getResourceSize(int resource) {
        int size = 0;
        if (resource != -1) {
            final int number = resource & OFFSET_MASK;
            if ((resource & IS_IMAGE) == UNUSED) {
                int nextNumber = number + 1;

                // this loop looks for the next packed resource
                while (resourceOffsets[nextNumber] < UNUSED) ++ nextNumber;

                if (nextNumber >= RESOURCE_COUNT || (resourceOffsets[nextNumber] <= resourceOffsets[number])) {
                    // The last resource of a packed file ends at that file's end offset, kept
                    // after the RESOURCE_COUNT entries and indexed by file number; for example,
                    // file 1 ends at resourceOffsets[621].
                    size = resourceOffsets[RESOURCE_COUNT + ((resource & NUMBER_MASK) >> FILE_SHIFT)] - resourceOffsets[number];
                }
                else size = resourceOffsets[nextNumber] - resourceOffsets[number];
            }
            else size = -resourceOffsets[number];
        }

        return size;
    }

    /**
     * Closes the cached resource and string streams.
     */
    public static final void releaseStreams() {
        try {
            if (currentStream != null) {
                streamPosition = CLOSED;
                currentStream.close();
                currentStream = null;
            }
            if (stringStream != null) {
                stringIndex = CLOSED;
                stringStream.close();
                stringStream = null;
            }
        } catch (Exception e) { }
    }

    /** Below this comment are country and locale functions. */

    /**
     * Returns the locale names of all locale files and fills the 2-char locale codes.
     * @return the locale names, in locale file order.
     */
    public static final String[] getLocaleNames() {         
        if (localeNames == null) {
            final Vector names = new Vector(), codes = new Vector();

            int i = 0;
            try {
                InputStream rs;
                for (rs = (instance.getClass()).getResourceAsStream("l" + i); 
                rs != null; rs = (instance.getClass()).getResourceAsStream("l" + ++ i)) 
                {
                    stringStream = new DataInputStream(rs);

                    // Read locale code and locale name
                    codes.addElement(stringStream.readUTF());
                    names.addElement(stringStream.readUTF());
                    stringStream.close();
                    stringStream = null;
                }

            } catch(IOException e) { }

            i = 0;
            localeNames = new String[names.size()];
            while (i < localeNames.length) { localeNames[i] = (String)names.elementAt(i); i++; }

            i = 0;
            localeCodes = new String[codes.size()];
            // Only the first two characters of each locale code are kept, so any code shorter than
            // two characters makes substring throw.
            while (i < localeCodes.length) { localeCodes[i] = ((String)codes.elementAt(i)).substring(0, 2); i++; }
            stringIndex = CLOSED;
        }

        return localeNames;
    }

    /**
     * Finds the locale index (within the locale file naming) from the user's preferred locale.
     */
    public final static int findLocaleIndex() {
        int found = NOT_IN_STRING_STORE; // error code (not found)

        try {
            int number = 0;
            InputStream rs;
            String locale = System.getProperty("microedition.locale");         
            if (locale != null) {
                // Locale files are numbered l0, l1, and so on, with no gaps; the scan ends at the
                // first missing file.
                while ((rs = (instance.getClass()).getResourceAsStream("l" + number)) != null) {                                   
                    stringStream = new DataInputStream(rs);

                    // read the locale code
                    final String code = stringStream.readUTF();
                    stringStream.close();
                    stringStream = null;

                    // Matches only on the first two characters of the platform locale, so a
                    // regional variant is treated the same as its base language.
                    if (code.substring(0, 2).equals(locale.substring(0, 2))) {
                        found = number;
                        break;
                    }

                    ++ number;
                }
            }

            stringIndex = CLOSED;
        } catch (Exception e) { } 

        return found;
    }



    /**
     * Loads in the string data from a locale into strings[].
     * @param number number of the locale file
     */
    public final static void loadLocale(final int number) {
        try {                                
            final InputStream rs = (instance.getClass()).getResourceAsStream("l" + number); 
            if (rs == null) return;

            stringStream = new DataInputStream(rs);

            // skip the header
            stringStream.skipBytes(7);
            stringStream.readUTF();

            // Load string indexes
            for (int i = 0; i < stringOffsets.length; i++) {
                stringOffsets[i] = stringStream.readInt();
            }

            // Load strings into internal array directly
            for (int i = 0; i < strings.length; i++) {
                strings[i] = stringStream.readUTF();
            }
            stringStream.close();
            stringStream = null;

            stringIndex = CLOSED;
            localeIndex = number;
        } catch (Exception e) { }
    }

    /**
     * Cheap convenience function that replaces only the first match of find in source by replacement.
     *
     * @param source Source string
     * @param find The first occurrence of find will be replaced with the replacement.
     * @param replacement Replacement string
     * @return The string that includes the replacement, otherwise it returns source
     */
    private static String replaceFirst(String source, String find, String replacement) { 
        StringBuffer sb;
        String result;

        final int index = source.indexOf(find);
        if (index >= 0) {
            sb = new StringBuffer();
            sb.append(source.substring(0, index)).append(replacement).append(source.substring(index + find.length()));

            result = sb.toString();
        }
        else result = source;

        return result;
    }

    /**
     * Returns the localized string, loading it from the locale file if needed.
     */
    public static final synchronized String getString(final int number) {
        return getFormattedString(number, null);
    }

    /**
     * If only one % parameter, replaces first %U with param
     * Otherwise, replaces %0U, %1U, ... with the params in order.
     * @return A formatted string like sprintf in C/C++
     */
    public static final synchronized String getFormattedString(final int number, final String[] formatStrings) {       
        String localized, token;
        localized = null;
        try {
            if (number != -1 && (localized = strings[number]) == null) {
                // we need to load it
                if (stringIndex == CLOSED || number < stringIndex) {
                    if (stringStream != null) {
                        stringStream.close();
                        stringStream = null;
                    }

                    stringStream = new DataInputStream((instance.getClass()).getResourceAsStream("l" + localeIndex));
                    stringStream.skipBytes(stringOffsets[number]);
                }
                else stringStream.skipBytes(stringOffsets[number] - stringOffsets[stringIndex]);

                localized = stringStream.readUTF();
                // The next index allows the following string to be reached by a short skip; after
                // the last string the cache is marked closed.
                if (number < STRING_COUNT - 1) stringIndex = number + 1;
                else stringIndex = CLOSED;
                strings[number] = localized;

            }

            // this is a special token parse
            if (formatStrings != null) {
                if (formatStrings.length == 1) {
                    localized = replaceFirst(localized, "%U", formatStrings[0]);
                }
                else {
                    // Builds tokens such as %0U and %1U; the substring call keeps only the "%"
                    // before the next index is appended.
                    token = "%";
                    for (int i = 0; i < formatStrings.length; i++) {
                        // build the %<i>U token
                        token += i;
                        token += "U";                       
                        localized = replaceFirst(localized, token, formatStrings[i]);
                        token = token.substring(0, 1);
                    }
                }
            }
        } catch (final Exception e) { 
        }
        return localized;
    }

    public static final String[] getLocaleCodes() {
        if (localeCodes == null) getLocaleNames();
        return localeCodes;
    }

    // Reads the application properties from the "p" resource as tagged values
    private static void readProperties() {
        final InputStream in = (instance.getClass()).getResourceAsStream("p"); 
        if (in == null) return;

        final DataInputStream stream = new DataInputStream(in);

        try {
            for (;;) {
                // Each property is a tag byte followed by its value; unknown tags are skipped with
                // no value read, and the loop ends at end of stream.
                switch (stream.readByte()) {
                case 1:
                    RecordStorage.appName = stream.readUTF();
                    break;
                case 2:
                    RecordStorage.appVersion = stream.readUTF();
                    break;
                case 3:
                    RecordStorage.onlineScores = stream.readBoolean();
                    break;
                case 4:
                    RecordStorage.scoreServerUrl = stream.readUTF();
                    break;
                case 5:
                    RecordStorage.appUrl = stream.readUTF();
                    break;
                case 6:
                    RecordStorage.smsEnabled = stream.readBoolean();
                    break;
                case 7:
                    RecordStorage.appDescription = stream.readUTF();
                    break;
                case 8:
                    RecordStorage.appLicense = stream.readUTF();
                    break;
                }
            }
        }
        catch(EOFException e) { }
        catch(IOException e) { }

        try {
            stream.close();
        } catch(IOException e) { }
    }


}
