/*
 * A per-item test that is given both the element's position and the element itself.
 */
package kr.go.quaretix.community;

public interface ItemFilter<E>
{
    boolean accept(int position, E record);
}
