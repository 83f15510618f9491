/**
 * The rule state of the level being played, set as a level is entered.
 */
final class GameState
{
	static int itemBits;
	static int status;
	static int gauge;

	/**
	 * The value is stored as given; no range is enforced.
	 */
	static void setGauge(int value)
	{
		gauge = value;
	}
}
