/*
 * Builds a FEN string from a Board and the list of moves played. Piece placement is read rank by
 * rank, and the side to move comes from the last move's piece. Castling text comes from each king,
 * and an en passant square is added after a pawn's two-square step. The Board supplies squares,
 * pieces and the last move, while the history only supplies the move count.
 */
package calreza;

import java.util.ArrayList;
import java.util.List;

import calreza.pieces.King;
import calreza.pieces.Pawn;
import calreza.pieces.Piece;

public class FenGenerator
{
    public String getFEN( Board board, List<Move> history )
    {
        Move lastMove = board.getLastMove();

        StringBuilder sb = new StringBuilder();
        
        // Ranks run from y=7 down to 0 and files from x=0 to 7, matching FEN's order of the eighth
        // rank first and the a-file first.
        for ( int y = 7; y >= 0; y-- )
        {
            int empty = 0;
            for ( int x = 0; x < 8; x++ )
            {
                Piece piece = board.getPieceAt( x, y );
                String text;
                
                if ( piece != null )
                {
                    text = piece.getChar() + "";
                    text = piece.side == Side.WHITE ? text.toUpperCase() : text.toLowerCase();
                    // A pending run of empties prefixes the piece, so two empty squares then a
                    // white knight give "2N".
                    if ( empty > 0 ) text = empty + text;
                    empty = 0;
                }
                else
                {
                    // Empty squares make one run count, written before the next piece or at the
                    // rank's end.
                    empty++;
                    text = x == 7 ? empty + "" : "";
                }

                sb
                    .append( text );
            }
    
            if ( y > 0 ) sb.append( "/" );
        }
        
        // White is to move when nothing has been played yet or when Black made the last move.
        sb
            .append( " " )
            .append( lastMove == null || lastMove.getPiece().side == Side.BLACK ? "w" : "b" )
            .append( " " );
        
        StringBuilder castling = new StringBuilder();
        
        King kingWhite = (King)board.findPiece( Side.WHITE, King.class );
        King kingBlack = (King)board.findPiece( Side.BLACK, King.class );

        // Whatever text each king's tryToCastle returns is appended, White's first; the scratch
        // move lists are discarded.
        castling.append( kingWhite.tryToCastle( new ArrayList<Move>() ) );
        castling.append( kingBlack.tryToCastle( new ArrayList<Move>() ) );

        if ( castling.length() == 0 ) castling.append( "-" );

        sb
            .append( castling )
            .append( " " );
        
        // en passant
        
        String enPassant = null;
        
        if ( lastMove != null && lastMove.getPiece() instanceof Pawn )
        {
            // A pawn moving from y=1 to y=3 sets the passed square on rank 3 of its file, so e2-e4
            // gives "e3"; Black's step from y=6 to y=4 gives rank 6.
            if ( lastMove.getFromY() == 1 && lastMove.getToY() == 3 ) enPassant = Move.getColName( lastMove.getFromX() ) + "3";
            if ( lastMove.getFromY() == 6 && lastMove.getToY() == 4 ) enPassant = Move.getColName( lastMove.getFromX() ) + "6";
        }
        
        // The halfmove clock is always written as 0, and the fullmove number is
        // history.size()/2+1, so three moves played give 2.
        sb
            .append( enPassant != null ? enPassant.toLowerCase() : "-" )
            .append( " " )
            .append( 0 )
            .append( " " )
            .append( history.size() / 2 + 1 );
        
        return sb.toString();
    }
}
