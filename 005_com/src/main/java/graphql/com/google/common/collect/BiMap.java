/*
 * Declares a Map whose values form a Set, adding forcePut and an inverse() view that maps each
 * value back to its key; put and forcePut may return null.
 */
package graphql.com.google.common.collect;

import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;

import org.checkerframework.checker.nullness.qual.Nullable;

@ElementTypesAreNonnullByDefault
public interface BiMap<K extends @Nullable Object, V extends @Nullable Object> extends Map<K, V> {

    @Override
    @CheckForNull
    V put(@ParametricNullness K key, @ParametricNullness V value);

    @CheckForNull
    V forcePut(@ParametricNullness K key, @ParametricNullness V value);

    @Override
    void putAll(Map<? extends K, ? extends V> map);

    @Override
    Set<V> values();

    BiMap<V, K> inverse();
}
