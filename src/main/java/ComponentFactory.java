/**
 * Static factory methods that each return a new CommandRegistry, MidiPlayer or
 * GameScoreController; the class holds no state.
 */
public final class ComponentFactory
{

	// Factory methods for core components.

    public static final CommandRegistry createCommandRegistry() 
    {
        return new CommandRegistry();
    }
    
    public static final MidiPlayer createMidiPlayer()
    {
        return new MidiPlayer();
    }

    public static final GameScoreController createGameScoreController() 
    {
        return new GameScoreController();
    }
    
}
