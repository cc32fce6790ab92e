package calreza.uci;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import calreza.AbortSearchIndicator;
import calreza.Board;
import calreza.Engine;
import calreza.FenGenerator;
import calreza.GetMoveException;
import calreza.Move;
import calreza.MoveOutcome;
import calreza.Side;
import calreza.Stats;
import calreza.pieces.King;
import calreza.pieces.Pawn;
import calreza.pieces.Piece;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UCI implements Engine {
	
	/** Used for building FEN strings */
	private static final FenGenerator fenGenerator = new FenGenerator();
	private BufferedReader input;
	/**
	 * Volatile so that a shutdown from another thread stops the read loop in readResponse.
	 */
	volatile private boolean isRunning;
	private BufferedWriter output;
	/** Indicates the engine difficulty */
	private int strength;

	private Logger log = LoggerFactory.getLogger(UCI.class);
    
	private final ProcessManager processManager;
	
	/** Creates a UCI engine that talks to the process of the given process manager */
	public UCI(ProcessManager processManager) throws EngineException {
	    this.processManager = processManager;
	}
	
	/** Reads whatever the engine responds with, until the prefix is matched, the search is aborted or the engine stalls */
    private List<String> readResponse(String waitString, AbortSearchIndicator abortFlag) {
    	try {
    		List<String> response = new ArrayList<String>();
    		String line;
    		int numNullLines = 0;
    		
    		// Ends early if the engine is shut down or the search is aborted. The caller then gets
    		// whatever lines were read, perhaps without the awaited one.
    		while (isRunning && !abortFlag.getAbort()) {
				line = input.readLine();
				
				if (line == null) {
					log.warn("Read null line");
					
					// More than 20 null reads in a row end the read as an EngineException.
					if (++numNullLines > 20)
						throw new IOException("Too many null lines");
					
					continue;
				}
				
				// Only consecutive null lines count as a stall
				numNullLines = 0;
				
				log.info("Read line: " + line);
				response.add(line);
				// Each line is published before the prefix test, so the final line is reported
				// too.
				Stats.details = line;
				Stats.notifyChanged();
				
				if (line.startsWith(waitString))
					break;
			}
    		
    		return response;
    	}
    	catch (IOException e) {
    		throw new EngineException(e);
    	}
    }

    /** Sends the given command to the engine */
    private void sendCommand(String command) {
    	try {
    		log.info("Sending command: " + command);
    		output.write(command + "\n");
    		output.flush();
    	}
    	catch (IOException e) {
    		throw new EngineException(e);
    	}
    }
    
    /** Sends a command to the engine to set the given property to the given value */
    private void setOption(String option, String value) {
		sendCommand("setoption name " + option + " value " + value);
    }

    /** Wait until the engine has finished its calculations */
    private void waitForReady(AbortSearchIndicator abort) {
    	sendCommand("isready");
		readResponse("readyok", abort);
    }

    /**
     * Finds the best move in the given board position by asking the engine.
     * 
     * @param abortFlag For passing circumstances that request aborting the search.
     * @return The best move
     */
    public String getBestMove(AbortSearchIndicator abortFlag) {
    	waitForReady(abortFlag);

		// Pass the engine controls
		setOption("Skill Level", strength + "");
    	// A second handshake makes sure the option is applied before the search starts.
    	waitForReady(abortFlag);

    	// One second per strength step, for example 5 gives "go movetime 5000".
    	int timeInMillisecondsForMove = strength * 1000;
		
		// Now search for the best move
    	sendCommand("go movetime " + timeInMillisecondsForMove);

    	String bestMove = "";
    	List<String> response = readResponse("bestmove", abortFlag);
    	
    	// Scans from the end so the last bestmove line wins. If none arrived, bestMove stays
    	// empty.
    	for (int i = response.size() - 1; i >= 0; i--) {
    		String line = response.get(i);
    		
	    	if (line.startsWith("bestmove")) {
	    		bestMove = line.substring("bestmove ".length());
	    		break;
	    	}
		}
    	
    	// Pick the first move of possibly two given moves plus ponder
    	bestMove = bestMove.split("\\s+")[0];
    	
		return bestMove;
    }

	@Override
	public Move getBestMove(Side side, Board board, List<Move> lastMoves, AbortSearchIndicator abortFlag, boolean updateStats) throws GetMoveException {		
		log.info("Asking " + processManager.getName() + " for best move, strength=" + strength);
		
		String bestMove = null;

		try {
			String fen = fenGenerator.getFEN(board, lastMoves);
			
			setFen(fen, abortFlag);
			bestMove = getBestMove(abortFlag);
			
			log.info("Got best move from " + processManager.getName() + ": " + bestMove);
			
			String s = bestMove.toLowerCase();
			
			// The engine reported no legal move, so null is returned instead of a Move.
			if (s.contains("none") || s.contains("null") || s.contains("a1a1") || s.contains("0000"))
				return null;
			
			// Only the first four characters are parsed, and the full text is kept through
			// setDetails. An empty reply makes charAt throw, which surfaces as a GetMoveException.
			int startCol = Move.getColumnIndex(bestMove.charAt(0));
			int startRow = Move.getRowIndex(bestMove.charAt(1));
			int endCol = Move.getColumnIndex(bestMove.charAt(2));
			int endRow = Move.getRowIndex(bestMove.charAt(3));
			
			Piece piece = board.getPieceAt(startCol, startRow);
			MoveOutcome moveResult = (board.getPieceAt(endCol, endRow) != null) ?
					MoveOutcome.CAN_MOVE_WITH_CAPTURE : MoveOutcome.CAN_MOVE_NO_CAPTURE;
			
	    	// A pawn moving diagonally onto an empty square can only be an en passant capture.
	    	if ((piece instanceof Pawn) && board.getPieceAt(endCol, endRow) == null && startCol != endCol)
		    	moveResult = MoveOutcome.CAN_MOVE_WITH_CAPTURE_EN_PASSANT;
	    	
	    	if (piece instanceof King) {
	    		// A king's two-square move from e1 or e8 is sent as a king move, so it is
	    		// recognised here as castling.
	    		if ("e1g1".equals(bestMove) || "e8g8".equals(bestMove))
	    			moveResult = MoveOutcome.CAN_MOVE_WITH_CASTLE_KINGS_SIDE;
	    		else if ("e1c1".equals(bestMove) || "e8c8".equals(bestMove))
	    			moveResult = MoveOutcome.CAN_MOVE_WITH_CASTLE_QUEENS_SIDE;
	    	}
	    	
	    	Move move = new Move(piece, endCol, endRow, moveResult);
	    	move.setDetails(bestMove);
	    	
	    	return move;
		}
		catch (Exception e) {
			throw new GetMoveException("Error:" + e.getMessage() + ", bestMove=" + bestMove, e);
		}
	}

	@Override
	public Logger getLog() {
		return log;
	}

	@Override
	public int getMaxStrength() {
		return processManager.getMaxStrength();
	}

	@Override
	public int getMinStrength() {
		return processManager.getMinStrength();
	}

	@Override
	public String getName() {
		return processManager.getName();
	}

	@Override
	public boolean isStarted() {
		return isRunning;
	}

	@Override
	public void restart() {
		shutdown();
		
		try {
			startProcess();
		} catch (IOException e) {
			log.error("Error restarting process", e);
		}
	}

	/** Sets the FEN notation of the board to be used for the next search */
    public void setFen(String fen, AbortSearchIndicator abort) {
    	// Wait first so the engine is idle before its position is replaced.
    	waitForReady(abort);
    	
    	sendCommand("position fen " + fen);
    }

    @Override
	public void setLog(Logger log) {
		this.log = log;	
	}
	
	@Override
	public void setStrength(int strength) {
    	this.strength = strength;
	}
	
    public void shutdown() {
		if (!isRunning)
			return;
		
		try {
			log.info("Closing process");
			
	    	try {
	    		// The inner finally closes both streams and destroys the process even if sending
	    		// quit fails.
	    		try {
	    			sendCommand("quit");
	    		} finally {
	    			input.close();
	    			output.close();
	    			processManager.destroyProcess();
	    		}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	
	    	log.info("Finished closing process");
		} finally {
	    	// Always cleared, so a later startProcess or restart begins from a stopped state.
	    	isRunning = false;
		}
	}

    /** Start the engine process */
    public void startProcess() throws IOException {    	
    	log.info("Starting process");
    	
    	processManager.startProcess();
    	
		input = new BufferedReader(new InputStreamReader(processManager.getInputStream()));
		output = new BufferedWriter(new OutputStreamWriter(processManager.getOutputStream()));
    	// Set only once the process and its streams are there, so a failed start reads as stopped.
    	isRunning = true;
    	
		log.info("Started process ok");
	}
}
