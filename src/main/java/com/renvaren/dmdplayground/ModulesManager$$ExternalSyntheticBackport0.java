/*
 * Forwards fixed numbers of arguments to Set.of, giving unmodifiable sets of two, three, five, six
 * or seven elements. As with Set.of, a null argument throws NullPointerException and duplicate
 * arguments throw IllegalArgumentException.
 */
package com.renvaren.dmdplayground;

import java.util.Set;

/**
 * Fixed-arity bridges to {@code Set.of}.
 */
public final class ModulesManager$$ExternalSyntheticBackport0 {
  /**
   * The raw Set return type means the element type is not checked at compile time; callers cast or
   * use it unchecked.
   */
  public static Set setOf(Object object, Object object2) {
    return Set.of(object, object2);
  }
  
  public static Set setOf(Object object, Object object2, Object object3) {
    return Set.of(object, object2, object3);
  }
  
  public static Set setOf(Object object, Object object2, Object object3, Object object4, Object object5) {
    return Set.of(object, object2, object3, object4, object5);
  }
  
  public static Set setOf(Object object, Object object2, Object object3, Object object4, Object object5, Object object6) {
    return Set.of(object, object2, object3, object4, object5, object6);
  }
  
  public static Set setOf(Object object, Object object2, Object object3, Object object4, Object object5, Object object6, Object object7) {
    return Set.of(object, object2, object3, object4, object5, object6, object7);
  }
}
