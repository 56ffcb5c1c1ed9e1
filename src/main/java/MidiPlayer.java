/*
 * Plays one MIDI resource at a time through the Mobile Media API, repeating it a set number of
 * times or without end. play halts any current sound and starts a new Player from the resource
 * bytes in startPlayer, which stores the remaining repeat count. playerUpdate restarts the same
 * player at each end of media until that count reaches zero, then closes it. halt closes a playing
 * player and release closes a non-playing one, so reset closes whichever exists. Exceptions from
 * the media calls are caught and dropped.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener
{

	// Plays MIDI resources with an optional number of repeats.

    private Player player = null;
    /**
     * Repeats still to play after the current pass; -1 means endless, and playerUpdate counts it
     * down.
     */
    private int repeatsLeft = 0;
    private boolean enabled = true;
    /**
     * Set by play and cleared by halt; a natural end of media leaves it set.
     */
    private boolean playing = false;

    /**
     * Turning the player off resets it and makes later play calls do nothing until it is enabled
     * again.
     */
    public final void setEnabled( final boolean enabled )
    {
        this.enabled = enabled;
        if( !this.enabled )
        {
            this.reset();
        }
    }

    /**
     * plays counts total plays, and -1 repeats without end. startPlayer stores it minus one,
     * so 2 plays twice and 1 plays once. Id -1 or a disabled player does nothing.
     */
    public final void play( final int resourceId, final int plays )
    {
        if( this.enabled && resourceId != -1 )
        {
            this.halt();
            this.playing = true;
            this.startPlayer( resourceId, plays );
        }
    }

    public final void release()
    {
        if( this.player != null && !this.playing )
        {
            this.closePlayer();
        }
    }

    public final void halt()
    {
        if( this.player != null && this.playing )
        {
            this.closePlayer();
        }
        this.playing = false;
    }

    public final void reset()
    {
        this.halt();
        this.release();
    }

    /**
     * Acts only on END_OF_MEDIA from the current player. With plays 3, repeatsLeft is 2 after the
     * start, so the first two ends restart the player, counting down to 1 and then 0, and the
     * third end closes it.
     */
    public final void playerUpdate( final Player player, final String event, final Object eventData )
    {
        if( event == PlayerListener.END_OF_MEDIA && player == this.player )
        {
            if( this.repeatsLeft == 0 )
            {
                this.closePlayer();
                return;
            }
            if( this.repeatsLeft != -1 )
            {
                --this.repeatsLeft;
            }
            try
            {
                synchronized( this )
                {
                    // Pauses for up to half a second on this object's monitor before restarting
                    // the same player.
                    this.wait( 500L );
                }
                this.player.start();
            }
            catch( Exception ex ) {}
        }
    }

    private void startPlayer( final int resourceId, final int plays )
    {
        try
        {
            this.player = Manager.createPlayer( new ByteArrayInputStream( ResourceLoader.readResource( resourceId ) ), "audio/midi" );
            this.player.addPlayerListener( this );
            // Prefetch runs before the volume is set and playback starts. The volume is fixed at
            // level 30 on the 0 to 100 scale when the player offers a VolumeControl.
            this.player.prefetch();
            final VolumeControl volumeControl = (VolumeControl)this.player.getControl( "VolumeControl" );
            if( volumeControl != null )
            {
                volumeControl.setLevel( 30 );
            }
            this.player.start();
            this.repeatsLeft = plays;
            if( this.repeatsLeft != -1 )
            {
                --this.repeatsLeft;
            }
        }
        catch( Exception ex ) {}
    }

    /**
     * The reference is cleared only after close returns normally.
     */
    private void closePlayer()
    {
        try
        {
            this.player.close();
            this.player = null;
        }
        catch( Exception ex ) {}
    }
    
}
