/*
 * Contract for a game display: it receives its Controller, supplies a human's move for a given
 * move number, and is sent boards, status and errors.
 */
package calreza;

public interface ChessboardView {
	Move getHumanMove(final int moveNum);
	public void newGameStarting ();
	public void onError(final String errMessage, final Exception ex);
	void onStatus(final String message);
	public void renderBoard(final Board board, final Side sideToMove, final Outcome outcome, final boolean showCompMove);
	public void setController (final Controller controller);
	void updateControls();
	
}
