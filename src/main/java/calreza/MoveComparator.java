package calreza;

import java.util.Comparator;

/**
 * This class is used to sort a list of possible moves, so that
 * the best moves are at the top of the list.
 */
public class MoveComparator implements Comparator<Move>{
	/**
	 * Captures come first, with the higher capture value first among them. Non-captures compare
	 * equal, so the stable sort keeps their order.
	 */
	public int compare(final Move m1, final Move m2)
	{
		// For captures, we sort by highest value move first,
		// since this will allow for more effective alpha-beta pruning:
		if (m1.isCapture() && !m2.isCapture()) {
			return -1;
		}
		else if (!m1.isCapture() && m2.isCapture()) {
			return 1;
		}
		else if (m1.isCapture() && m2.isCapture()) {
			return Integer.compare(m2.getCaptureValue(), m1.getCaptureValue());
		}
		else {
			return 0;
		}
	}
}
