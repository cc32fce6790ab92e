/*
 * A custom view that draws the chessboard and its pieces, flipped when white is not playing up,
 * and turns taps into moves. Bitmaps are loaded lazily and scaled in onDraw. They are dropped and
 * rebuilt when the view switches between portrait and landscape or when the board colour changes.
 * A first tap selects a piece of the side to move; a second tap is matched against that piece's
 * possible moves and the match is passed to the control panel. setViews, setController and
 * setBoard must all be called before drawing or touch handling, since both read those fields.
 * Every on-screen position comes from the board size, min(width, height), divided by the factors
 * in calreza.Constants.
 */
package com.bribetor.calreza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import calreza.Board;
import calreza.Controller;
import calreza.Move;
import calreza.Side;
import calreza.pieces.Piece;

public class BoardView extends View {

    /**
     * Used when white plays up, with boardImageInverted used otherwise. A null boardImage makes
     * the next onDraw reload every image.
     */
    private Bitmap boardImage;

    private Bitmap boardImageInverted;

    private final Paint background = new Paint();

    /**
     * Keys are a side letter followed by a lower-case piece letter, such as "wn" or "bq".
     */
    private final Map<String,Bitmap> pieceImages = new HashMap<String,Bitmap>();

    private Board board;

    private Side sideToMove;

    private Controller controller;

    private final Context context;

    /**
     * Compared against pieces of the oriented board, so it is expected in screen orientation.
     */
    private Point highlightSquare;

    private int boardColour = Constants.MENU_BOARD_GREY;

    private Bitmap redCircleImage;

    /**
     * Held in board orientation and inverted at render time if white is not playing up.
     */
    private Move nextMoveInOpening;

    private BaseControlPanelView controlPanelView;

    private BaseStatusView statusView;

    /**
     * Only written in onDraw, where it is compared with the current shape to detect a rotation.
     */
    private volatile boolean isPortrait;

    /**
     * Taken from the oriented board, so its coordinates are screen coordinates; handleUserTouch
     * converts them back before looking up moves.
     */
    private Piece selectedPiece;

    /**
     * These exact pixel values in the board bitmaps are the ones the colour methods replace.
     */
    private static final int grey = Color.rgb(130, 130, 130);
    private static final int white = Color.rgb(253, 253, 253);

    public BoardView(Context context) {
        super(context);
        this.context = context;
        // The paint colour comes from the overridable getBackgroundColour, while the view itself
        // is set to black behind the board.
        background.setColor(getBackgroundColour());
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Only the board bitmaps are cleared, but the null check in onDraw then runs loadImages, which
     * also reloads and rescales the piece images.
     */
    void reset() {
        boardImage = null;
        boardImageInverted = null;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        boolean evalIsPortrait = evalIsPortrait();
        // A rotation can change the board size, so the bitmaps are dropped and rescaled to the new
        // size.
        if(evalIsPortrait != isPortrait) {
            reset();
            isPortrait = evalIsPortrait;
        }
        if (boardImage == null) {
            loadImages();
        }
        if (board != null) {
            // Reads controlPanelView, so setViews must have been called before the first draw of a
            // non-null board.
            Bitmap boardImageToUse = controlPanelView.isWhitePlayingUp() ? boardImage : boardImageInverted;
            canvas.drawBitmap(boardImageToUse, 0, 0, background);
            renderPieces(canvas);
        }
        else {
            Log.w("Medita", "Can't render board as it was null!");
        }
     }

    /**
     * With restoreWhite true, both grey and white squares are recoloured; with false, only grey
     * squares are. The same pattern holds in the blue and green variants.
     */
    private Bitmap brownBoard(Bitmap image, boolean restoreWhite) {
        int browner = Color.rgb(101, 44, 18);
        int palebrown = Color.rgb(223, 193, 153);
        if (restoreWhite) {
            image = colorImage(image, grey, browner);
            image = colorImage(image, white, palebrown);
            return image;
        }
        else {
            return colorImage(image, grey, browner);
        }
    }
    
    private Bitmap blueBoard(Bitmap image, boolean restoreWhite) {
        int blue = Color.rgb(116, 138, 183);
        int whiteBlue = Color.rgb(239, 239, 239);

        if (restoreWhite) {
            image = colorImage(image, grey, blue);
            image = colorImage(image, white, whiteBlue);
            return image;
        }
        else {
            return colorImage(image, grey, blue);
        }
    }
    
    private Bitmap greenBoard(Bitmap image, boolean restoreWhite) {
        int green = Color.rgb(113, 141, 80);
        int whiteGreen = Color.rgb(237, 234, 204);

        if (restoreWhite) {
            image = colorImage(image, grey, green);
            image = colorImage(image, white, whiteGreen);
            return image;
        }
        else {
            return colorImage(image, grey, green);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is handled. Any exception during handling is logged, and the event is
        // then reported as not handled.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            try {
                handleUserTouch(event);
                return true;
            }
            catch (Exception e) {
                Log.e("Medita", "Error handling touch event " + event, e);
                return false;
            }
        }
        return false;
    }
    
    private void handleUserTouch(MotionEvent event) {
        // Screen to board column: (touchX - xOffset) / xScale, truncated.
        int x = (int)((event.getX() - getXOffset()) / getXScaleFactor());
        // Rows grow upward, so y is flipped. A piece in row r is drawn with its top at B - yOffset
        // - r*yScale. A tap on that top edge gives r + imageHeight/yScale, and a tap on its bottom
        // edge gives r, so truncation lands on r when the image is no taller than one row step.
        int y = (int)((getBoardSize() - getYOffset() - event.getY() + getImageHeight()) / getYScaleFactor());
        
        // Taps are ignored outside the human's turn, and any current selection is kept.
        if (! controlPanelView.isWaitingForHumanMove()) {
            Log.i("Medita", "Not human's turn!");
            return;
        }
        else if (selectedPiece == null) { // Select a piece to move.
            Board oriented = getBoardWithOrientation();
            Piece piece = oriented.getPieceAt(x, y);
            // Only a piece of sideToMove can be selected. Tapping an empty square or an opposing
            // piece leaves nothing selected.
            if (piece != null && piece.side == sideToMove) {
                selectedPiece = piece;
                Log.d("Medita", "User selected piece " + selectedPiece);
            }
        }
        else { // See if they want to move the selected piece.
            int selectedPieceX = selectedPiece.getX(), selectedPieceY = selectedPiece.getY();
            if (! controlPanelView.isWhitePlayingUp()) {
                // Converts screen coordinates back to board coordinates when flipped; for example,
                // screen (1,0) becomes board (6,7).
                selectedPieceX = 7 - selectedPieceX;
                selectedPieceY = 7 - selectedPieceY;
            }
            
            Piece originalPiece = board.getPieceAt(selectedPieceX, selectedPieceY);
            // Possible moves are in board coordinates. Each is flipped only for comparison with
            // the tap, and the unflipped move is the one passed to makeMove.
            List<Move> possibleMoves = originalPiece.getPossibleMoves();
            
            for (Move move : possibleMoves) {
                Move invertedMove;
                if (controlPanelView.isWhitePlayingUp()) {
                    invertedMove = move;
                }
                else {
                    invertedMove = move.invert();
                }
                if (invertedMove.getToX() == x && invertedMove.getToY() == y) {
                    controlPanelView.makeMove(move);
                    Log.d("Medita", "User making move " + move);
                    selectedPiece = null;
                    return;
                }
            }
            Log.d("Medita", "Not a legal move");
            // A tap on a square that is not a legal target clears the selection. Tapping another
            // own piece therefore does not select it, and a further tap is needed.
            selectedPiece = null;
        }
        // Reached after selecting or after an illegal tap; a successful move returns early and
        // does not invalidate here.
        invalidate();
    }
    
    private boolean evalIsPortrait() {
        return getHeight() > getWidth();
    }

    private void renderPieces(Canvas canvas) {
        try {
            // The field is read once, so every piece in this pass is compared against the same
            // square.
            Point highlightSq = highlightSquare;

            Board boardToRender = getBoardWithOrientation();
            
            for (Piece piece : boardToRender.getPieces()) {
                Bitmap pieceImage;
                String sCol = "w";

                boolean iAmTheHighlightedPiece = highlightSq != null && 
                piece.getX() == highlightSq.x &&
                piece.getY() == highlightSq.y;
                
                boolean iAmTheSelectedPiece = selectedPiece != null &&
                piece.getX() == selectedPiece.getX() &&
                piece.getY() == selectedPiece.getY();
                
                // Highlighted or selected pieces always use the white image so they can be recoloured.
                if(piece.side != Side.WHITE && ! iAmTheHighlightedPiece && ! iAmTheSelectedPiece) {
                    sCol = "b";
                }
                
                // The key is lower-cased to match the map keys, so a black piece whose char is 'Q'
                // gives "bq".
                String sKey = (sCol + piece.getChar()).toLowerCase();
                
                pieceImage = pieceImages.get(sKey);
                
                // Columns run right from xOffset, and rows run up from B - yOffset, so row 0 is
                // drawn lowest.
                int adjustedX = (int)(getXOffset() + piece.getX() * getXScaleFactor());
                int adjustedY = (int)(getBoardSize() - getYOffset() - piece.getY() * getYScaleFactor());
                
                if (iAmTheSelectedPiece) { 
                    // Selected pieces turn green and highlighted ones yellow. This works for black
                    // pieces too because those pieces were given the white image above.
                    pieceImage = colorImage(pieceImage, Color.WHITE, Color.GREEN);
                }
                else if (iAmTheHighlightedPiece) {
                    pieceImage = colorImage(pieceImage, Color.WHITE, Color.YELLOW);
                }
                
                canvas.drawBitmap(pieceImage, adjustedX, adjustedY, new Paint());
            }
            
            // Red markers go on both the from-square and the to-square of the suggested opening
            // move.
            if (nextMoveInOpening != null) {
                Move openingMove = controlPanelView.isWhitePlayingUp() ? nextMoveInOpening : nextMoveInOpening.invert();
                int x = (int)(getXOffset() + openingMove.getFromX() * getXScaleFactor());
                int y = (int)(getBoardSize() - getYOffset() - openingMove.getFromY() * getYScaleFactor());
                canvas.drawBitmap(redCircleImage, x, y, new Paint());
                x = (int)(getXOffset() + openingMove.getToX() * getXScaleFactor());
                y = (int)(getBoardSize() - getYOffset() - openingMove.getToY() * getYScaleFactor());
                canvas.drawBitmap(redCircleImage, x, y, new Paint());
            }
        }
        catch (Exception e) {
            Log.e("Medita", "Error rending pieces", e);
            Utils.handleException(e, context);
            // Errors are also shown in the status view, which needs setViews to have been called.
            statusView.setFeedback("Error:" + e.getMessage(), true);
        }
    }

    private void loadImages() {

        // Both board bitmaps are scaled to a square of the board size.
        boardImage = loadImage(com.bribetor.common.R.drawable.board, getBoardSize(), getBoardSize());
        boardImageInverted = loadImage(com.bribetor.common.R.drawable.boardinverted, getBoardSize(), getBoardSize());

        if (boardColour == Constants.MENU_BOARD_BROWN) {
            boardImage = brownBoard(boardImage, true);
            // The inverted board is recoloured with restoreWhite false.
            boardImageInverted = brownBoard(boardImageInverted, false);
        }
        else if (boardColour == Constants.MENU_BOARD_BLUE) {
            boardImage = blueBoard(boardImage, true);
            boardImageInverted = blueBoard(boardImageInverted, false);
        }
        else if (boardColour == Constants.MENU_BOARD_GREEN) {
            boardImage = greenBoard(boardImage, true);
            boardImageInverted = greenBoard(boardImageInverted, false);
        }
        
        pieceImages.put("wp", loadImage(com.bribetor.common.R.drawable.wp,
                getImageWidth(), getImageHeight()));
        pieceImages.put("wr", loadImage(com.bribetor.common.R.drawable.wr,
                getImageWidth(), getImageHeight()));
        pieceImages.put("wn", loadImage(com.bribetor.common.R.drawable.wn,
                getImageWidth(), getImageHeight()));
        pieceImages.put("wb", loadImage(com.bribetor.common.R.drawable.wb,
                getImageWidth(), getImageHeight()));
        pieceImages.put("wq", loadImage(com.bribetor.common.R.drawable.wq,
                getImageWidth(), getImageHeight()));
        pieceImages.put("wk", loadImage(com.bribetor.common.R.drawable.wk,
                getImageWidth(), getImageHeight()));
        pieceImages.put("bp", loadImage(com.bribetor.common.R.drawable.bp,
                getImageWidth(), getImageHeight()));
        pieceImages.put("br", loadImage(com.bribetor.common.R.drawable.br,
                getImageWidth(), getImageHeight()));
        pieceImages.put("bn", loadImage(com.bribetor.common.R.drawable.bn,
                getImageWidth(), getImageHeight()));
        pieceImages.put("bb", loadImage(com.bribetor.common.R.drawable.bb,
                getImageWidth(), getImageHeight()));
        pieceImages.put("bq", loadImage(com.bribetor.common.R.drawable.bq,
                getImageWidth(), getImageHeight()));
        pieceImages.put("bk", loadImage(com.bribetor.common.R.drawable.bk,
                getImageWidth(), getImageHeight()));

        // The marker is a fixed 15x15 pixels, whatever the board size.
        redCircleImage = loadImage(com.bribetor.common.R.drawable.redcircle,
                15, 15);
    }

    private int getBoardSize() {
        // The smaller side is used, so the square board fits in either orientation.
        return Math.min(getWidth(), getHeight());
    }

    private double getXOffset() {
        // This offset and the scale factors below are proportional to the board size, so the
        // layout scales with the view.
        return getBoardSize()/calreza.Constants.xOffsetFactor;
    }

    private double getXScaleFactor() {
        return getBoardSize()/calreza.Constants.xScaleFactor;
    }

    protected double getYScaleFactor() {
        return getBoardSize()/calreza.Constants.yScaleFactor;
    }

    private double getYOffset() {
        return getBoardSize()/calreza.Constants.yOffsetFactor;
    }

    private int getImageHeight() { 
        return (int)(getBoardSize()/calreza.Constants.imageHeightFactor);
    }

    private int getImageWidth() { 
        // Uses the same factor as the height, so piece images are square.
        return (int)(getBoardSize()/calreza.Constants.imageHeightFactor);
    }

    protected Bitmap loadImage(int resId, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), resId);
        // The full resource is decoded and then scaled with filtering off.
        return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }

    public void setBoard(Board board) {
        // Stores the result of board.copy() rather than the caller's instance.
        this.board = board.copy();
    }

    private Board getBoardWithOrientation() {
        // When white is not playing up, pieces are read from the inverted board.
        return controlPanelView.isWhitePlayingUp() ? board : board.getInvertedBoard();
    }

    public void setViews(BaseControlPanelView controlPanelView, BaseStatusView statusView) {
        this.controlPanelView = controlPanelView;
        this.statusView = statusView;
    }

    public void setSideToMove(Side sideToMove) {
        this.sideToMove = sideToMove;
    }

    // Returns a copy of the bitmap with every pixel of fromColor replaced by toColor.
    private Bitmap colorImage(Bitmap bitmap, int fromColor, int toColor) {
        // Only exact ARGB matches are replaced, so pixels that differ even slightly keep their
        // colour.
        Bitmap newImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight());

        int allpixels[] = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(allpixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        
        for (int j = 0; j < allpixels.length; j++) {
            if (allpixels[j] == fromColor)
                allpixels[j] = toColor;
        }
        newImage.setPixels(allpixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return newImage;
    }

    public void setHighlight(Point coords) {
        highlightSquare = coords;
    }

    public void highlightNextMoveInOpening() {
        // Reads from controller, so setController must come first. The marker appears only at the
        // next redraw, since this method does not invalidate.
        nextMoveInOpening = controller.getNextMoveInOpening();
    }

    public void resetNextMoveInOpening() {
        nextMoveInOpening = null;
    }

    public void setBoardColour(int boardColour) {
        this.boardColour = boardColour;
        // Clearing boardImage alone is enough for onDraw to reload both board bitmaps and the
        // pieces in the new colour.
        this.boardImage= null;
        invalidate();
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    protected int getBackgroundColour() {
        return Color.LTGRAY;
    }
    
}
