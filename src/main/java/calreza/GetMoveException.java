/*
 * Checked exception declared by Engine.getBestMove, carrying a message and optionally an
 * underlying cause.
 */
package calreza;

public class GetMoveException extends Exception
{
    public GetMoveException( String message )
    {
        super( message );
    }
    
    public GetMoveException( String message, Throwable t )
    {
        super( message, t );
    }
}
