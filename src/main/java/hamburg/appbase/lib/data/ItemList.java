package hamburg.appbase.lib.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * An ArrayList with the few list helpers TreePathSegment and SubscriptionManager use.
 */
public class ItemList<T> extends ArrayList<T> {

    /** Maps one item; the result type comes first. */
    public interface Mapper<R, T> {
        R map(T item);
    }

    /** One step of a left fold. */
    public interface Folder<A, T> {
        A apply(A acc, T item);
    }

    public interface Visitor<T> {
        void visit(T item, int index);
    }

    public ItemList() {
    }

    public ItemList(Collection<? extends T> items) {
        super(items);
    }

    @SafeVarargs
    public static <T> ItemList<T> of(T... items) {
        return new ItemList<>(Arrays.asList(items));
    }

    public <R> ItemList<R> map(Mapper<R, T> mapper) {
        ItemList<R> result = new ItemList<>();
        for(T item : this) {
            result.add(mapper.map(item));
        }
        return result;
    }

    public <A> A fold(Folder<A, T> folder, A initial) {
        A acc = initial;
        for(T item : this) {
            acc = folder.apply(acc, item);
        }
        return acc;
    }

    public void forEachIndexed(Visitor<T> visitor) {
        for(int i = 0; i < size(); i++) {
            visitor.visit(get(i), i);
        }
    }
}
