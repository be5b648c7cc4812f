package android.support.v7.widget.n0;

/**
 * Declares no members, so implementers take on no methods through it.
 */
public abstract interface a_2
{
}
