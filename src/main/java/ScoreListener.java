/**
 * The score screens (GameScoreController) as a GameScreen.
 */
public interface ScoreListener extends GameScreen
{
}
