package com.pspdfkit.internal.utilities.recycler;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.Deque;

/** Pool that handles objects of the type that implements {@link Recyclable} interface. */
public class ObjectPool<T extends Recyclable> {

  /** Factory interface to create new instances of the object used for {@link ObjectPool}. */
  public interface Factory<T> {

    /**
     * Creates new object.
     *
     * @return New object of type T.
     */
    @NonNull
    T create();
  }

  private final int maxSize;

  @NonNull private final Deque<T> items;

  /** Creates new instance of {@link ObjectPool}. */
  public ObjectPool(int maxNumberOfRecycledItems) {
    // Zero is allowed and means every released item is discarded.
    if (maxNumberOfRecycledItems < 0) {
      throw new IllegalArgumentException("maxNumberOfRecycledItems must be >= 0");
    }

    this.maxSize = maxNumberOfRecycledItems;
    this.items = new ArrayDeque<>(maxNumberOfRecycledItems);
  }

  /**
   * Obtains recycled item from the pool or creates the one using factory if not one in the pool.
   *
   * @param factory Factory to be used in case of no recycled items in the pool.
   * @return Obtained object.
   */
  @NonNull
  public T obtain(@NonNull final Factory<T> factory) {
    // Try to get the recycled item.
    synchronized (this.items) {
      // Check and pop under one lock so two threads can't both claim the last item; the factory
      // runs outside the lock.
      if (!items.isEmpty()) {
        return this.items.pop();
      }
    }

    // There was no pre-existing item, create the new one.
    return factory.create();
  }

  /**
   * Releases and recycles the item, thus allowing to be reused in future.
   *
   * @param item Recycled item. Should not be used in other parts of the application anymore.
   */
  public void release(@NonNull T item) {
    // Recycle the item to release the resources.
    item.recycle();

    // Return the item to the pool.
    synchronized (this.items) {
      // Push and pop both use the head, so when the pool is full the item just released is the one
      // dropped, and obtain hands out the most recently released item first.
      this.items.push(item);
      // Drop items from the head of the pool while it holds more than the allowed number.
      while (this.items.size() > this.maxSize) {
        this.items.pop();
      }
    }
  }
}
