/**
 * A named point of a level (object kind 55: kind, id, x, y), looked up by its id.
 */
final class Portal
{
	private static Portal[] portals = new Portal[256];

	int x;
	int y;

	static void load(short[] record)
	{
		Portal portal = new Portal();
		portal.x = record[2];
		portal.y = record[3];
		// Only the low byte of the id picks the slot: ids 3 and 259 share one, and the later
		// record wins.
		portals[record[1] & 255] = portal;
	}

	static Portal find(int id)
	{
		return id < 0 ? null : portals[id & 255];
	}
}
