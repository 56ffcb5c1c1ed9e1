/*
 * Loads sprite animations from binary resources, tracks playback time for each instance, and draws
 * the current frame or a later one. Images come from a table shared by all instances. The
 * constructor parses each animation into a header and a list of frames. Each frame holds a
 * duration, a set of boxes and a set of image parts, and each part's image is loaded through
 * loadImage. loadImage wraps raw pixel resources in an uncompressed PNG built by encodePng, using
 * adler32 and crc32, and decodes it with Image.createImage. loadPalettes must run before any
 * paletted image is loaded, and the paint methods draw parts offset by the animation origin.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {

    /**
     * One entry per animation index, null where the constructor got id -1. Each entry is an
     * Object[2] holding an int[5] header (width, height, originX, originY, resource id) and an
     * Object[] of frames. A frame is an Object[3] of an int[1] duration, an int[][] of boxes and
     * an Object[] of int[3] parts (x, y, images slot).
     */
    private Object[] animations;
    /**
     * Index into animations that every getter and paint method reads; play only switches it to a
     * non-null entry.
     */
    private int currentAnimation;
    /**
     * Position in the current animation's frames. setFrame writes it without a range check, so an
     * index outside the frames array throws ArrayIndexOutOfBoundsException.
     */
    public int frameIndex;
    /**
     * Time spent in the current frame, in the same units that are passed to advance.
     */
    private int elapsed;
    /**
     * When true, advance discards time beyond a frame's duration instead of carrying it into the
     * next frame; set by play.
     */
    private boolean dropLeftover = true;
    /**
     * When false, running past the last frame holds that frame and sets finished instead of
     * wrapping to frame 0.
     */
    private boolean looping = true;
    /**
     * Duration of currentFrame, cached from its int[1] so advance can compare without unpacking
     * the frame.
     */
    private int frameDuration;
    /**
     * The frame Object[3] at frameIndex, kept in step with frameIndex and frameDuration by
     * nextFrame, setFrame and play.
     */
    private Object[] currentFrame;
    /**
     * Set only by nextFrame when a non-looping animation runs past its last frame; cleared by play
     * and setFrame.
     */
    private boolean finished;
    /**
     * Shared zero-length result that getFrameBoxes returns when there is no current animation.
     */
    public static final int[][] EMPTY_INT_ARRAYS = new int[ 0 ][ 0 ];
    /**
     * Decoded images for all sprites. Parts store an index into this array, and the next three
     * arrays run parallel to it.
     */
    public static Image[] images = new Image[ 0 ];
    /**
     * Per slot, how many frame parts point at the slot, raised by addImageUsage.
     */
    private static int[] imageUsage = new int[ 0 ];
    /**
     * Per slot, the image resource id it was loaded from; an id of -1 marks a slot that loadImage
     * may reuse.
     */
    private static int[] imageIds = new int[ 0 ];
    /**
     * Per slot, the kind passed to loadImage, which forms the lookup key together with the id.
     */
    private static int[] imageKinds = new int[ 0 ];
    /**
     * Number of slots marked with id -1. While it is zero, loadImage grows the arrays instead of
     * searching for a free slot.
     */
    private static int freeSlots = 0;
    /**
     * Indexed by kinds below 254. Each entry packs one colour per int, with red, green and blue in
     * the top three bytes and 0xFF in the low byte.
     */
    private static int[][] palettes;
    /**
     * Built by loadPalettes and null until that has run.
     */
    public static Image blankImage;
    /**
     * Maps the decimal string of a getImage resource id to an int[1] holding the images slot.
     */
    private static Hashtable imageCache = new Hashtable();
    /**
     * CRC-32 lookup table, built on the first crc32 call and reused afterwards.
     */
    public static int[] crcTable;

    /**
     * Returns the resource id stored in header[4] of the current animation, or -1 when there is
     * none.
     */
    public final int getResourceId() {
        if( this.animations[ this.currentAnimation ] == null ) {
            return -1;
        }
        return ( ( int[] )( ( Object[] )this.animations[ this.currentAnimation ] )[ 0 ] )[ 4 ];
    }

    /**
     * Convenience form that holds a single animation at index 0.
     */
    public AnimatedSprite( final int format, final int resourceId ) {
        this( format, new int[] {
            resourceId
        } );
    }

    /**
     * Linear search testing elements 0, step, 2*step and so on. Returns the array index of the
     * first match, or -1 when none matches or the array is null.
     */
    private static int indexOf( final int[] array, final int value, final int step ) {
        if( array == null ) {
            return -1;
        }
        for( int i = 0; i < array.length; i += step ) {
            if( array[ i ] == value ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a new array of head's elements followed by tail's. A null head counts as empty, but
     * tail must not be null.
     */
    private static int[] concat( final int[] head, final int[] tail ) {
        final int[] joined = new int[ ( ( head == null ) ? 0 : head.length ) + tail.length ];
        if( head != null ) {
            System.arraycopy( head, 0, joined, 0, head.length );
        }
        System.arraycopy( tail, 0, joined, ( head == null ) ? 0 : head.length, tail.length );
        return joined;
    }

    /**
     * Returns the current frame's stored box array, not a copy, so a caller's writes change the
     * frame. Each box is the int[5] the constructor reads.
     */
    public final int[][] getFrameBoxes() {
        if( this.animations[ this.currentAnimation ] == null ) {
            return AnimatedSprite.EMPTY_INT_ARRAYS;
        }
        return ( int[][] )this.currentFrame[ 1 ];
    }

    /**
     * Each part is drawn at the point minus the origin plus its offset, anchored top-left.
     */
    public final void paintFrame( final Graphics graphics, final int x, final int y ) {
        if( this.animations[ this.currentAnimation ] == null ) {
            return;
        }
        // With origin (8, 16), drawing at (100, 100) puts a part whose offset is (2, 3) at (94,
        // 87).
        final int left = x - ( ( int[] )( ( Object[] )this.animations[ this.currentAnimation ] )[ 0 ] )[ 2 ];
        final int top = y - ( ( int[] )( ( Object[] )this.animations[ this.currentAnimation ] )[ 0 ] )[ 3 ];
        // Parts are drawn in array order, so later parts cover earlier ones where they overlap.
        final Object[] parts = ( Object[] )this.currentFrame[ 2 ];
        for( int i = 0; i < parts.length; ++i ) {
            final int partX = ( ( int[] )parts[ i ] )[ 0 ];
            final int partY = ( ( int[] )parts[ i ] )[ 1 ];
            final int slot = ( ( int[] )parts[ i ] )[ 2 ];
            if( this.getResourceId() == -2147483090 ) 
            	 System.out.println( new StringBuffer().append( "ii " ).append( slot ).toString() );
            graphics.drawImage(AnimatedSprite.images[ slot ], left + partX, top + partY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Looks ahead time units on from the current state without changing it, and draws that frame. It
     * always steps at least one frame and wraps even when not looping. With durations of 100 and
     * elapsed 30, ahead = 50 stops one frame on (50 - 70 = -20); ahead = 100 stops two frames on (30,
     * then -70).
     */
    public final void paintFrameAhead( final Graphics graphics, final int x, final int y,  int ahead ) {
        if( this.animations[ this.currentAnimation ] == null ) {
            return;
        }
        final int left = x - ( ( int[] )( ( Object[] )this.animations[ this.currentAnimation ] )[ 0 ] )[ 2 ];
        final int top = y - ( ( int[] )( ( Object[] )this.animations[ this.currentAnimation ] )[ 0 ] )[ 3 ];
        // Frame count of the current animation, used to wrap aheadIndex.
        final int frameCount = ( ( Object[] )( ( Object[] )this.animations[ this.currentAnimation ] )[ 1 ] ).length;
        int aheadIndex = this.frameIndex;
        // duration starts as the time left in the current frame, so the first subtraction reaches
        // the start of the next frame.
        int duration = this.frameDuration - this.elapsed;
        Object[] frame;
        do {
            ahead -= duration;
            if( ++aheadIndex == frameCount ) {
                aheadIndex = 0;
            }
            // After each step, duration becomes the length of the newly reached frame for the next
            // round, and frame holds that frame for drawing.
            duration = ( ( int[] )( frame = ( Object[] )( ( Object[] )( ( Object[] )this.animations[ this.currentAnimation ] )[ 1 ] )[ aheadIndex ] )[ 0 ] )[ 0 ];
        } while( ahead > 0);
        final Object[] parts = ( Object[] )frame[ 2 ];
        for( int i = 0; i < parts.length; ++i ) {
            final int partX = ( ( int[] )parts[ i ] )[ 0 ];
            final int partY = ( ( int[] )parts[ i ] )[ 1 ];
            final int slot = ( ( int[] )parts[ i ] )[ 2 ];
            // A slot holding no image is skipped instead of drawn.
            if( AnimatedSprite.images[ slot ] != null ) {
            	graphics.drawImage(AnimatedSprite.images[ slot ], left + partX, top + partY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Adds delta to elapsed and steps frames through nextFrame for as long as elapsed covers the
     * current frame's duration. A non-looping animation at its end keeps calling nextFrame, which
     * holds the last frame, until elapsed falls below that frame's duration.
     */
    public final void advance( final int delta ) {
        if( this.animations[ this.currentAnimation ] == null ) {
            return;
        }
        this.elapsed += delta;
        // With dropLeftover, leftover time is dropped on every frame change, so with positive
        // durations a call moves at most one frame. Otherwise it carries over: duration 100,
        // elapsed 90, advance 250 steps three frames and leaves 40.
        while( this.elapsed >= this.frameDuration ) {
            if( this.dropLeftover ) {
                this.elapsed = 0;
            }
            else {
                this.elapsed -= this.frameDuration;
            }
            this.nextFrame();
        }
    }

    /**
     * Moves to the next frame and refreshes currentFrame and frameDuration. With 3 frames at index
     * 2, the index becomes 0 when looping; when not looping it stays 2 and finished is set.
     */
    private void nextFrame() {
        final int frameCount = ( ( Object[] )( ( Object[] )this.animations[ this.currentAnimation ] )[ 1 ] ).length;
        if( ++this.frameIndex >= frameCount ) {
            if( this.looping ) {
                this.frameIndex = 0;
            }
            else {
                this.finished = true;
                this.frameIndex = frameCount - 1;
            }
        }
        // Aliased frames share one Object[3], so this may fetch the same object as another index
        // does.
        this.currentFrame = ( Object[] )( ( Object[] )( ( Object[] )this.animations[ this.currentAnimation ] )[ 1 ] )[ this.frameIndex ];
        this.frameDuration = ( ( int[] )this.currentFrame[ 0 ] )[ 0 ];
    }

    /**
     * Jumps to a frame and clears finished. elapsed is left as it is, and the index must lie
     * within the frames array.
     */
    public final void setFrame( final int frameIndex ) {
        if( this.animations[ this.currentAnimation ] == null ) {
            return;
        }
        this.frameIndex = frameIndex;
        this.currentFrame = ( Object[] )( ( Object[] )( ( Object[] )this.animations[ this.currentAnimation ] )[ 1 ] )[ this.frameIndex ];
        this.frameDuration = ( ( int[] )this.currentFrame[ 0 ] )[ 0 ];
        this.finished = false;
    }

    /**
     * Starts animation currentAnimation at frame 0 and stores its loop and leftover modes; a null
     * entry leaves every field unchanged. elapsed is not reset here, so time gathered before the
     * call counts toward the new first frame.
     */
    public final void play( final int currentAnimation, final boolean looping, final boolean dropLeftover ) {
        if( this.animations[ currentAnimation ] == null ) {
            return;
        }
        this.finished = false;
        this.currentAnimation = currentAnimation;
        this.frameIndex = 0;
        this.currentFrame = ( Object[] )( ( Object[] )( ( Object[] )this.animations[ this.currentAnimation ] )[ 1 ] )[ this.frameIndex ];
        this.frameDuration = ( ( int[] )this.currentFrame[ 0 ] )[ 0 ];
        this.looping = looping;
        this.dropLeftover = dropLeftover;
    }

    /**
     * True when there is no current animation, and otherwise only after a non-looping animation
     * has run past its last frame. A looping animation never reports finished.
     */
    public final boolean isFinished() {
        if( this.animations[ this.currentAnimation ] == null ) {
            return true;
        }
        if( !this.looping && this.finished ) {
            return true;
        }
        return false;
    }

    /**
     * The origin, width and height getters all return 0 when there is no current animation.
     */
    public final int getOriginX() {
        if( this.animations[ this.currentAnimation ] == null ) {
            return 0;
        }
        return ( ( int[] )( ( Object[] )this.animations[ this.currentAnimation ] )[ 0 ] )[ 2 ];
    }

    public final int getOriginY() {
        if( this.animations[ this.currentAnimation ] == null ) {
            return 0;
        }
        return ( ( int[] )( ( Object[] )this.animations[ this.currentAnimation ] )[ 0 ] )[ 3 ];
    }

    /**
     * Returns header[0], which format 0 reads at the start of the resource and format 1 reads from
     * its single frame; any other format leaves it 0.
     */
    public final int getWidth() {
        if( this.animations[ this.currentAnimation ] == null ) {
            return 0;
        }
        return ( ( int[] )( ( Object[] )this.animations[ this.currentAnimation ] )[ 0 ] )[ 0 ];
    }

    public final int getHeight() {
        if( this.animations[ this.currentAnimation ] == null ) {
            return 0;
        }
        return ( ( int[] )( ( Object[] )this.animations[ this.currentAnimation ] )[ 0 ] )[ 1 ];
    }

    /**
     * Adds delta to the usage count of the slot of every part in every frame of the animation. A
     * frame shared through an alias is counted once for each frame index that holds it.
     */
    private static void addImageUsage( final Object[] animation, final int delta ) {
        final Object[] frames = ( Object[] )animation[ 1 ];
        for( int i = 0; i < frames.length; ++i ) {
            final Object[] parts = ( Object[] )( ( Object[] )frames[ i ] )[ 2 ];
            for( int j = 0; j < parts.length; ++j ) {
                AnimatedSprite.imageUsage[ ( ( int[] )parts[ j ] )[ 2 ] ] += delta;
            }
        }
    }

    /**
     * The resource holds a 4-byte image id and a kind byte. An id of -1 gives the transparent 1x1
     * image made by loadPalettes.
     */
    public static final Image getImage( final int resourceId ) {
        if( resourceId == -1 ) {
            return AnimatedSprite.blankImage;
        }
        AnimatedSprite.imageCache.get( new StringBuffer().append( "" ).append( resourceId ).toString() );
        final byte[] resource = ResourceLoader.readResource( resourceId );
        // loadImage returns an existing slot when both id and kind match, so repeated calls share
        // one image.
        final int[] cacheEntry = { loadImage( resource[ 0 ] << 24 | resource[ 1 ] << 16 | resource[ 2 ] << 8 | ( resource[ 3 ] & 0xFF ), resource[ 4 ] & 0xFF ) };
        AnimatedSprite.imageCache.put( new StringBuffer().append( "" ).append( resourceId ).toString(), cacheEntry );
        return AnimatedSprite.images[ cacheEntry[ 0 ] ];
    }

    /**
     * Scales durations so they sum to about total, truncating. {30, 70} with total = 50 gives {15, 35},
     * but {1, 1, 1} with total = 2 gives all zeros. A sum of 0 throws ArithmeticException.
     */
    public final void rescale( final int total ) {
        // The sum covers only the current animation. The new durations are written back into its
        // frame arrays in place, so the old durations are lost.
        final int frameCount = ( ( Object[] )( ( Object[] )this.animations[ this.currentAnimation ] )[ 1 ] ).length;
        int sum = 0;
        for( int i = 0; i < frameCount; ++i ) {
            sum += ( ( int[] )( ( Object[] )( ( Object[] )( ( Object[] )this.animations[ this.currentAnimation ] )[ 1 ] )[ i ] )[ 0 ] )[ 0 ];
        }
        for( int j = 0; j < frameCount; ++j ) {
            final Object[] frame = ( Object[] )( ( Object[] )( ( Object[] )this.animations[ this.currentAnimation ] )[ 1 ] )[ j ];
            ( ( int[] )frame[ 0 ] )[ 0 ] = ( ( int[] )frame[ 0 ] )[ 0 ] * total / sum;
        }
        this.elapsed = 0;
    }

    /**
     * Sums the durations at every frame index of the current animation. A frame shared through an
     * alias counts once per index, and a format 1 sprite gives Integer.MAX_VALUE.
     */
    public final int getTotalDuration() {
        final int frameCount = ( ( Object[] )( ( Object[] )this.animations[ this.currentAnimation ] )[ 1 ] ).length;
        int total = 0;
        for( int i = 0; i < frameCount; ++i ) {
            total += ( ( int[] )( ( Object[] )( ( Object[] )( ( Object[] )this.animations[ this.currentAnimation ] )[ 1 ] )[ i ] )[ 0 ] )[ 0 ];
        }
        return total;
    }

    /**
     * Returns the images slot for imageId as the given kind, loading it on a miss. Kinds below 254 index a
     * palette, so loadPalettes must have run; 254 is 3-byte RGB and 255 is 4-byte RGBA. The four
     * static arrays are parallel and grow by one together.
     */
    public static final int loadImage( final int imageId, final int kind ) {
        int slot;
        // Only the first slot holding imageId is compared; if its kind differs, a new slot is
        // loaded.
        if( ( slot = indexOf( AnimatedSprite.imageIds, imageId, 1 ) ) != -1 && AnimatedSprite.imageKinds[ slot ] == kind ) {
            return slot;
        }
        // The new slot is the last index, so with 5 slots it becomes slot 5.
        if( AnimatedSprite.freeSlots == 0 ) {
            final Image[] grownImages = new Image[ AnimatedSprite.images.length + 1 ];
            System.arraycopy( AnimatedSprite.images, 0, grownImages, 0, AnimatedSprite.images.length );
            AnimatedSprite.images = grownImages;
            AnimatedSprite.imageIds = concat( AnimatedSprite.imageIds, new int[] {
                imageId
            } );
            AnimatedSprite.imageKinds = concat( AnimatedSprite.imageKinds, new int[] {
                kind
            } );
            AnimatedSprite.imageUsage = concat( AnimatedSprite.imageUsage, new int[] {
                0
            } );
            slot = AnimatedSprite.imageIds.length - 1;
        }
        else {
            // Otherwise the first slot marked with id -1 is taken over and freeSlots drops by one.
            slot = indexOf( AnimatedSprite.imageIds, -1, 1 );
            AnimatedSprite.imageIds[ slot ] = imageId;
            AnimatedSprite.imageKinds[ slot ] = kind;
            --AnimatedSprite.freeSlots;
        }
        // The image resource starts with width and height as big-endian 16-bit values.
        final byte[] resource = ResourceLoader.readResource( imageId );
        final int width = resource[ 0 ] << 8 | ( resource[ 1 ] & 0xFF );
        final int height = resource[ 2 ] << 8 | ( resource[ 3 ] & 0xFF );
        byte[] png;
        // Paletted pixel data starts at byte 12, after eight checksum bytes at 4 to 11 that
        // encodePng copies; RGB and RGBA data start at byte 4.
        if( kind < 254 ) {
            png = encodePng( AnimatedSprite.palettes[ kind ], resource, width, height, -1, 12 );
        }
        else if( kind == 254 ) {
            png = encodePng( null, resource, width, height, 254, 4 );
        }
        else {
            png = encodePng( null, resource, width, height, 255, 4 );
        }
        // Overwrites any image that a reused slot held.
        AnimatedSprite.images[ slot ] = Image.createImage( png, 0, png.length );
        AnimatedSprite.imageKinds[ slot ] = kind;
        ResourceLoader.releaseStreams();
        return slot;
    }

    /**
     * Reads a count from resource 619 and then that many palette resource ids.
     */
    public static final void loadPalettes() throws IOException {
        // Palette {0, 0} with one pixel of index 0. Because encodePng marks index 0 fully
        // transparent, the decoded image shows nothing.
        final byte[] blankPng = encodePng( new int[] {
            0, 0
        }, new byte[ 1 ], 1, 1, -1, 0 );
        AnimatedSprite.blankImage = Image.createImage( blankPng, 0, blankPng.length );
        final DataInputStream stream = ResourceLoader.openResourceStream( 619 );
        AnimatedSprite.palettes = new int[ stream.readInt() ][];
        for( int i = 0; i < AnimatedSprite.palettes.length; ++i ) {
            final byte[] resource = ResourceLoader.readResource( stream.readInt() );
            // Each palette resource is a run of RGB triples; the division drops a trailing one or
            // two bytes.
            AnimatedSprite.palettes[ i ] = new int[ resource.length / 3 ];
            for( int j = 0; j < AnimatedSprite.palettes[ i ].length; ++j ) {
                // Bytes 0x12, 0x34, 0x56 pack to 0x123456FF.
                AnimatedSprite.palettes[ i ][ j ] = ( ( resource[ j * 3 ] & 0xFF ) << 24 | ( ( resource[ j * 3 + 1 ] & 0xFF ) << 16 ) | ( ( resource[ j * 3 + 2 ] & 0xFF ) << 8 ) | 0xFF );
            }
        }
        stream.close();
    }

    // Builds an uncompressed PNG file in memory from raw pixel data.
    public static final byte[] encodePng( final int[] palette, final byte[] pixels, final int width, final int height, final int mode, int pixelPos ) {
        // Must be computed before pixelPos turns into the read cursor. Indexed data starting at a
        // non-zero offset carries its own Adler-32 and CRC in bytes 4 to 11 of pixels, which are
        // copied instead of computed. The blank image passes offset 0, so its checksums are
        // computed.
        final boolean copyChecksums = mode == -1 && pixelPos != 0;
        // bytesPerPixel is the pixel size: 4 for modes 254 and 255, 1 for indexed mode -1. Indexed mode also
        // adds paletteChunkBytes bytes: 3 per palette colour plus 25 of chunk framing.
        int bytesPerPixel = 4;
        int paletteChunkBytes = 0;
        // Indexed mode reads palette.length, so it needs a non-null palette. The colour type
        // written below also tests palette, which is why the RGBA modes are called with null.
        if( mode == -1 ) {
            bytesPerPixel = 1;
            paletteChunkBytes = palette.length * 3 + 4 + 4 + 4 + 1 + 4 + 4 + 4;
        }
        // Size adds up the 8-byte signature and 25-byte header chunk plus the data chunk's 8-byte
        // length and type (41), the palette and transparency chunks (paletteChunkBytes), 2 zlib header bytes and
        // 5 stored-block header bytes (7), the pixels plus one filter byte per row, the Adler and
        // CRC words (4 + 4) and the 12-byte end chunk. A 16x16 indexed image with 4 colours needs
        // 41 + 37 + 7 + 256 + 16 + 8 + 12 = 377 bytes.
        final byte[] png = new byte[ 41 + paletteChunkBytes + 7 + width * height * bytesPerPixel + height + 4 + 4 + 12 ];
        int pos = 0;
        // The fixed 8-byte PNG signature.
        png[ pos++ ] = ( byte )137;
        png[ pos++ ] = 80;
        png[ pos++ ] = 78;
        png[ pos++ ] = 71;
        png[ pos++ ] = 13;
        png[ pos++ ] = 10;
        png[ pos++ ] = 26;
        png[ pos++ ] = 10;
        // Skips the three zero high bytes of the 13-byte header chunk length. The array starts
        // zeroed, so every skipped position stays 0.
        pos += 3;
        png[ pos++ ] = 13;
        // Chunk type IHDR.
        png[ pos++ ] = 73;
        png[ pos++ ] = 72;
        png[ pos++ ] = 68;
        png[ pos++ ] = 82;
        // Width and height are 4-byte big-endian fields, but only their low 16 bits are written,
        // which fits the 16-bit sizes read from resources.
        pos += 2;
        png[ pos++ ] = ( byte )( width >> 8 );
        png[ pos++ ] = ( byte )width;
        pos += 2;
        png[ pos++ ] = ( byte )( height >> 8 );
        png[ pos++ ] = ( byte )height;
        // Bit depth 8; colour type 3 is indexed and 6 is RGBA.
        png[ pos++ ] = 8;
        png[ pos++ ] = ( ( byte )( ( palette != null ) ? 3 : 6 ) );
        // The compression, filter and interlace methods are all 0 and left as zero bytes.
        pos += 3;
        // The header CRC covers the 4 type bytes and 13 data bytes, starting at offset 12.
        final int headerCrc = crc32( png, 12, 17 );
        png[ pos++ ] = ( byte )( headerCrc >> 24 );
        png[ pos++ ] = ( byte )( headerCrc >> 16 );
        png[ pos++ ] = ( byte )( headerCrc >> 8 );
        png[ pos++ ] = ( byte )headerCrc;
        if( mode == -1 ) {
            final int paletteLength = palette.length * 3;
            // Palette chunk: a 4-byte length with the top two bytes left zero, type PLTE, then
            // red, green and blue per entry. The low alpha byte of each packed entry is not
            // written.
            pos += 2;
            png[ pos++ ] = ( byte )( paletteLength >> 8 );
            png[ pos++ ] = ( byte )paletteLength;
            png[ pos++ ] = 80;
            png[ pos++ ] = 76;
            png[ pos++ ] = 84;
            png[ pos++ ] = 69;
            for( int i = 0; i < palette.length; ++i ) {
                png[ pos++ ] = ( byte )( palette[ i ] >> 24 );
                png[ pos++ ] = ( byte )( palette[ i ] >> 16 );
                png[ pos++ ] = ( byte )( palette[ i ] >> 8 );
            }
            // The CRC starts at the chunk type, 4 bytes before the colours.
            final int paletteCrc = crc32( png, pos - paletteLength - 4, paletteLength + 4 );
            png[ pos++ ] = ( byte )( paletteCrc >>> 24 );
            png[ pos++ ] = ( byte )( paletteCrc >>> 16 );
            png[ pos++ ] = ( byte )( paletteCrc >>> 8 );
            png[ pos++ ] = ( byte )paletteCrc;
            // Transparency chunk of length 1 holding a single alpha value of 0, which makes
            // palette index 0 fully transparent in every indexed image.
            pos += 3;
            final byte transparencyCrcSpan = 5;
            png[ pos++ ] = 1;
            png[ pos++ ] = 116;
            png[ pos++ ] = 82;
            png[ pos++ ] = 78;
            png[ pos++ ] = 83;
            png[ pos++ ] = 0;
            // Its CRC covers the 4 type bytes and the single alpha byte.
            final int transparencyCrc = crc32( png, pos - transparencyCrcSpan, transparencyCrcSpan );
            png[ pos++ ] = ( byte )( transparencyCrc >>> 24 );
            png[ pos++ ] = ( byte )( transparencyCrc >>> 16 );
            png[ pos++ ] = ( byte )( transparencyCrc >>> 8 );
            png[ pos++ ] = ( byte )transparencyCrc;
        }
        // scanlineBytes is the raw scanline data, one filter byte per row plus the pixels. dataLength is the data
        // chunk length: 2 + 5 header bytes, scanlineBytes and 4 Adler bytes. For 16x16 indexed, scanlineBytes = 272 and
        // dataLength = 283.
        final int scanlineBytes = width * height * bytesPerPixel + height;
        final int dataLength = 4 + scanlineBytes + 7;
        // Data chunk length, big-endian, whose top byte is always 0.
        png[ pos++ ] = 0;
        if( mode == -1 ) {
            png[ pos++ ] = ( byte )( dataLength >> 16 );
        }
        else {
            ++pos;
        }
        png[ pos++ ] = ( byte )( dataLength >> 8 );
        png[ pos++ ] = ( byte )dataLength;
        // Chunk type IDAT; the data CRC later covers these 4 bytes plus the data.
        png[ pos++ ] = 73;
        png[ pos++ ] = 68;
        png[ pos++ ] = 65;
        png[ pos++ ] = 84;
        // A zlib stream holding one final stored block. Its length is little-endian and is
        // followed by its ones' complement. The length field is 16 bits, so scanlineBytes must not exceed
        // 65535: 127x127 RGBA gives 64643, but 128x128 gives 65664.
        png[ pos++ ] = 120;
        // With the 120 before it, this completes a zlib header (deflate, 32K window) whose 16-bit
        // value 30721 is a multiple of 31, as zlib requires. The next 1 opens a final stored block
        // with no compression.
        png[ pos++ ] = 1;
        png[ pos++ ] = 1;
        png[ pos++ ] = ( byte )scanlineBytes;
        png[ pos++ ] = ( byte )( scanlineBytes >> 8 );
        // With scanlineBytes 272 the length bytes are 0x10, 0x01 and the complement bytes are
        // 0xEF, 0xFE.
        final int lengthComplement = scanlineBytes ^ 0xFFFF;
        png[ pos++ ] = ( byte )lengthComplement;
        png[ pos++ ] = ( byte )( lengthComplement >> 8 );
        // Each row starts with filter type 0, so its bytes reach the decoder unchanged. RGB pixels
        // get an opaque alpha of 255, written as -1.
        if( mode == 254 ) {
            for( int row = 0; row < height; ++row ) {
                png[ pos++ ] = 0;
                for( int column = 0; column < width; ++column ) {
                    png[ pos++ ] = pixels[ pixelPos++ ];
                    png[ pos++ ] = pixels[ pixelPos++ ];
                    png[ pos++ ] = pixels[ pixelPos++ ];
                    png[ pos++ ] = -1;
                }
            }
        }
        else if( mode == 255 ) {
            for( int row = 0; row < height; ++row ) {
                png[ pos++ ] = 0;
                for( int column = 0; column < width; ++column ) {
                    png[ pos++ ] = pixels[ pixelPos++ ];
                    png[ pos++ ] = pixels[ pixelPos++ ];
                    png[ pos++ ] = pixels[ pixelPos++ ];
                    png[ pos++ ] = pixels[ pixelPos++ ];
                }
            }
        }
        else {
            // Indexed rows copy one palette index per pixel.
            for( int row = 0; row < height; ++row ) {
                png[ pos++ ] = 0;
                for( int column = 0; column < width; ++column ) {
                    png[ pos++ ] = pixels[ pixelPos++ ];
                }
            }
        }
        // The eight copied bytes take the places of the Adler-32 and the data chunk CRC, in that
        // order.
        if( copyChecksums ) {
            png[ pos++ ] = pixels[ 4 ];
            png[ pos++ ] = pixels[ 5 ];
            png[ pos++ ] = pixels[ 6 ];
            png[ pos++ ] = pixels[ 7 ];
            png[ pos++ ] = pixels[ 8 ];
            png[ pos++ ] = pixels[ 9 ];
            png[ pos++ ] = pixels[ 10 ];
            png[ pos++ ] = pixels[ 11 ];
        }
        else {
            // Adler-32 of the uncompressed scanlines, as zlib needs, stored big-endian.
            final int adler = adler32( png, pos - scanlineBytes, scanlineBytes );
            png[ pos++ ] = ( byte )( adler >>> 24 );
            png[ pos++ ] = ( byte )( adler >>> 16 );
            png[ pos++ ] = ( byte )( adler >>> 8 );
            png[ pos++ ] = ( byte )adler;
            // The data CRC starts at the chunk type, dataLength + 4 bytes before the current
            // position.
            final int dataCrc = crc32( png, pos - dataLength - 4, dataLength + 4 );
            png[ pos++ ] = ( byte )( dataCrc >>> 24 );
            png[ pos++ ] = ( byte )( dataCrc >>> 16 );
            png[ pos++ ] = ( byte )( dataCrc >>> 8 );
            png[ pos++ ] = ( byte )dataCrc;
        }
        // End chunk: zero length, type IEND and its fixed CRC, since this chunk carries no data.
        pos += 4;
        png[ pos++ ] = 73;
        png[ pos++ ] = 69;
        png[ pos++ ] = 78;
        png[ pos++ ] = 68;
        png[ pos++ ] = -82;
        png[ pos++ ] = 66;
        png[ pos++ ] = 96;
        // The last byte fills index png.length - 1, so no increment is needed.
        png[ pos ] = ( byte )130;
        return png;
    }

    /**
     * Adler-32: byteSum starts at 1 and sumOfSums at 0, both kept modulo 65521. A single byte 0x01
     * gives byteSum 2 and sumOfSums 2, so the result is 0x00020002.
     */
    public static final int adler32( final byte[] data, final int offset, final int length ) {
        int byteSum = 1;
        int sumOfSums = 0;
        for( int end = length + offset, i = offset; i < end; ++i ) {
            byteSum = ( byteSum + ( data[ i ] & 0xFF ) ) % 65521;
            sumOfSums = ( sumOfSums + byteSum ) % 65521;
        }
        return sumOfSums << 16 | byteSum;
    }

    /**
     * Standard CRC-32 with the reflected polynomial 0xEDB88320, starting at all ones and inverted
     * at the end; an empty range returns 0.
     */
    public static final int crc32( final byte[] data, final int offset, final int length ) {
        if( AnimatedSprite.crcTable == null ) {
            // Each table entry is its index passed through 8 shift-and-xor steps. The entry is
            // stored after every step, so the last store holds the final value.
            AnimatedSprite.crcTable = new int[ 256 ];
            for( int i = 0; i < AnimatedSprite.crcTable.length; ++i ) {
                int entry = i;
                for( int j = 0; j < 8; ++j ) {
                    if( ( entry & 0x1 ) != 0x0 ) {
                        entry = ( 0xEDB88320 ^ entry >>> 1 );
                    }
                    else {
                        entry >>>= 1;
                    }
                    AnimatedSprite.crcTable[ i ] = entry;
                }
            }
        }
        int crc = -1;
        for( int end = length + offset, k = offset; k < end; ++k ) {
            // Masking with 0xFF drops the sign extension of the byte before the table lookup.
            crc = ( AnimatedSprite.crcTable[ ( crc ^ data[ k ] ) & 0xFF ] ^ crc >>> 8 );
        }
        return crc ^ 0xFFFFFFFF;
    }

    /**
     * Builds one animation per id, in the same order; an id of -1 leaves a null entry that play
     * and the getters treat as no animation. Format 0 reads a frame count, a header, and a
     * duration and alias for each frame. Format 1 reads one frame that carries its own header and
     * lasts Integer.MAX_VALUE. Any other format reads one frame with no duration or header bytes.
     */
    public AnimatedSprite( final int format, final int[] resourceIds ) {
        this.animations = new Object[ resourceIds.length ][ 2 ];
        for( int i = 0; i < resourceIds.length; ++i ) {
            if( resourceIds[ i ] != -1 ) {
                final Object[] animation;
                this.animations[ i ] = ( animation = new Object[ 2 ] );
                int readPos = 0;
                final byte[] resource = ResourceLoader.readResource( resourceIds[ i ] );
                final int[] header = new int[ 5 ];
                byte frameCount = 1;
                if( format == 0 ) {
                    frameCount = resource[ readPos++ ];
                    header[ 0 ] = ( ( resource[ readPos++ ] << 8 ) | ( resource[ readPos++ ] & 0xFF ) );
                    header[ 1 ] = ( ( resource[ readPos++ ] << 8 ) | ( resource[ readPos++ ] & 0xFF ) );
                    header[ 2 ] = ( short )( ( resource[ readPos++ ] << 8 ) | ( resource[ readPos++ ] & 0xFF ) );
                    header[ 3 ] = ( short )( ( resource[ readPos++ ] << 8 ) | ( resource[ readPos++ ] & 0xFF ) );
                }
                header[ 4 ] = resourceIds[ i ];
                animation[ 0 ] = header;
                animation[ 1 ] = new Object[ frameCount ];
                for( int j = 0; j < frameCount; ++j ) {
                    final Object[] frame = new Object[ 3 ];
                    frame[ 0 ] = new int[ 1 ];
                    ( ( Object[] )animation[ 1 ] )[ j ] = frame;
                    if( format == 0 ) {
                        ( ( int[] )frame[ 0 ] )[ 0 ] = ( ( resource[ readPos++ ] << 8 ) | ( resource[ readPos++ ] & 0xFF ) );
                        final byte alias;
                        // An alias byte other than -1 and j makes frame j share the Object[3] of
                        // frame alias and skips the rest of its data. The alias must name an
                        // earlier frame, since later ones are not yet built, and the duration just
                        // read is discarded with the unused array.
                        if( ( alias = resource[ readPos++ ] ) != -1 && alias != j ) {
                            ( ( Object[] )animation[ 1 ] )[ j ] = ( ( Object[] )animation[ 1 ] )[ alias ];
                            continue;
                        }
                    }
                    if( format == 1 ) {
                        ( ( int[] )frame[ 0 ] )[ 0 ] = Integer.MAX_VALUE;
                        header[ 0 ] = ( ( resource[ readPos++ ] << 8 ) | ( resource[ readPos++ ] & 0xFF ) );
                        header[ 1 ] = ( ( resource[ readPos++ ] << 8 ) | ( resource[ readPos++ ] & 0xFF ) );
                        header[ 2 ] = ( short )( ( resource[ readPos++ ] << 8 ) | ( resource[ readPos++ ] & 0xFF ) );
                        header[ 3 ] = ( short )( ( resource[ readPos++ ] << 8 ) | ( resource[ readPos++ ] & 0xFF ) );
                    }
                    // Next come the box and part counts as unsigned bytes, followed by 9 bytes per
                    // box and 9 bytes per part.
                    final int boxCount = resource[ readPos++ ] & 0xFF;
                    final int partCount = resource[ readPos++ ] & 0xFF;
                    frame[ 1 ] = new int[ boxCount ][ 5 ];
                    for( int k = 0; k < boxCount; ++k ) {
                        final int[] box;
                        ( ( int[][] )frame[ 1 ] )[ k ] = ( box = new int[ 5 ] );
                        // Box bytes are read in the order [0], [3], [4], [1], [2].
                        box[ 0 ] = ( resource[ readPos++ ] & 0xFF );
                        box[ 3 ] = ( ( resource[ readPos++ ] << 8 ) | ( resource[ readPos++ ] & 0xFF ) );
                        box[ 4 ] = ( ( resource[ readPos++ ] << 8 ) | ( resource[ readPos++ ] & 0xFF ) );
                        box[ 1 ] = ( short )( ( resource[ readPos++ ] << 8 ) | ( resource[ readPos++ ] & 0xFF ) );
                        box[ 2 ] = ( short )( ( resource[ readPos++ ] << 8 ) | ( resource[ readPos++ ] & 0xFF ) );
                    }
                    frame[ 2 ] = new Object[ partCount ];
                    for( int l = 0; l < partCount; ++l ) {
                        final int[] part;
                        ( ( Object[] )frame[ 2 ] )[ l ] = ( part = new int[ 3 ] );
                        // Part offsets are 16-bit. A 4-byte image id and a kind byte follow and go
                        // to loadImage, whose slot is stored at [2].
                        part[ 0 ] = ( resource[ readPos++ ] << 8 ) | ( resource[ readPos++ ] & 0xFF );
                        part[ 1 ] = ( resource[ readPos++ ] << 8 ) | ( resource[ readPos++ ] & 0xFF );
                        part[ 2 ] = loadImage( resource[ readPos++ ] << 24 | resource[ readPos++ ] << 16 | resource[ readPos++ ] << 8 | ( resource[ readPos++ ] & 0xFF ), resource[ readPos++ ] & 0xFF );
                    }
                }
                // Counts this animation's image references in imageUsage.
                addImageUsage( animation, 1 );
            }
            else {
                this.animations[ i ] = null;
            }
        }
        // Starts animation 0 looping with leftover time dropped. If the first id was -1, nothing
        // is selected and the guarded methods return their defaults.
        this.play( 0, true, true );
    }

}
