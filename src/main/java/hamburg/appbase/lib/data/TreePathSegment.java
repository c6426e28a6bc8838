/*
 * Represents one segment of a tree path as a non-empty group of values that are either all numbers
 * or all strings. The constructor accepts a single value or a List, and it fills parallel values
 * and labels lists plus a kind of "integers" or "strings". Numeric strings are parsed into Integer
 * or Long, and labels keep their string form. The static helpers compare segments by kind and
 * values: integer segments always match each other, while string segments match by value
 * regardless of order. merge adds labels from another segment into this one.
 */
package hamburg.appbase.lib.data;

import java.util.List;

import org.json.JSONArray;

/**
 * Invariante: Ein TreePathSegment kann ausschließlich entweder nur Integer oder nur Strings enthalten. Gemischte Segmente sind nicht erlaubt.
 * Ein TreePathSegment dass nur Integer enthält ist ein Wildcardpfad.
 */
public class TreePathSegment {
    /**
     * Parallel to labels: index i of values and index i of labels describe the same selector, and
     * merge depends on that alignment.
     */
    public ItemList<Object> values = new ItemList<>();
    public ItemList<String> labels = new ItemList<>();
    /**
     * Either "integers" or "strings"; it stays null when the constructor rejected its input, and
     * the kind comparisons then throw.
     */
    public String kind;

    /**
     * Invalid input is printed and not rethrown, so the caller gets a segment with empty lists and
     * a null kind. Examples are an empty list, a mixed list such as ["3", "x"], or a value that is
     * neither a number nor a string.
     */
    public TreePathSegment(Object descriptor) {
        try {
            if(descriptor instanceof List) {
                ItemList descriptors = new ItemList((List) descriptor);
                if(descriptors.size() == 0) {
                    throw new Exception("leere arrays sind als TreePathSegment nicht zulässig");
                }
                Object descriptor0 = descriptors.get(0);
                // The first element decides the kind and every element must match it. For example,
                // [1, "2"] is all numeric and yields values [1, 2] with labels ["1", "2"].
                if(isNumeric(descriptor0)) {
                    for(Object descriptor_i : descriptors) {
                        if(!isNumeric(descriptor_i)) {
                            throw new Exception("ungültiges TreePathSegment: " + descriptor.toString());
                        }
                    }
                    values = descriptors.map(new ItemList.Mapper() {
                        @Override
                        public Object map(Object descriptor_i) {
                            return parseNumber(descriptor_i);
                        }
                    });
                    labels = descriptors.map(new ItemList.Mapper<String, Object>() {
                        @Override
                        public String map(Object descriptor_i) {
                            return descriptor_i + "";
                        }
                    });
                    kind = "integers";
                }
                else if(descriptor0 instanceof String) {
                    for(Object descriptor_i : descriptors) {
                        if(!(descriptor_i instanceof String)) {
                            throw new Exception("ungültiges TreePathSegment: " + descriptor.toString());
                        }
                    }
                    // The validated list itself becomes values, with no copy, because string
                    // values need no parsing.
                    values = descriptors;
                    labels = descriptors.map(new ItemList.Mapper<String, Object>() {
                        @Override
                        public String map(Object descriptor_i) {
                            return (String) descriptor_i;
                        }
                    });
                    kind = "strings";
                }
                else {
                    throw new Exception("ungültiges TreePathSegment: " + descriptor.toString());
                }
            }
            else {
                if(isNumeric(descriptor)) {
                    values.add(parseNumber(descriptor));
                    labels.add(descriptor + "");
                    kind = "integers";
                }
                else if(descriptor instanceof String) {
                    values.add(descriptor);
                    labels.add((String) descriptor);
                    kind = "strings";
                }
                else {
                    throw new Exception("ungültiges TreePathSegment: " + descriptor.toString());
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean haveSameKind(TreePathSegment segment1, TreePathSegment segment2) {
        return segment1.kind.equals(segment2.kind);
    }

    /**
     * Accepts Integer, Long, or a String that parses as either one; other Number types such as
     * Double count as non-numeric.
     */
    private static boolean isNumeric(Object x) {
        return x instanceof Integer || x instanceof Long || x instanceof String && isNumericString((String) x);
    }

    /**
     * Tries int first, then long. For example, "5000000000" fails as an int but parses as a long,
     * so it counts as numeric, while "1.5" fails both and does not.
     */
    private static boolean isNumericString(String a) {
        try {
            int i = Integer.parseInt(a);
            return true;
        } catch (NumberFormatException nfe) {
            try {
                long i = Long.parseLong(a);
                return true;
            } catch (NumberFormatException nfe2) {
                return false;
            }
        }
    }

    /**
     * Returns an Integer when the value fits and a Long otherwise. Because Integer 1 is not equal
     * to Long 1L, the value comparisons below rely on this consistent choice.
     */
    private Object parseNumber(Object a) {
        if(a instanceof String) {
            try {
                return Integer.parseInt((String) a);
            } catch (NumberFormatException nfe) {
                try {
                    return Long.parseLong((String) a);
                } catch (NumberFormatException nfe2) {
                    return null;
                }
            }
        }
        else if(a instanceof Integer || a instanceof Long) {
            return a;
        }
        else {
            return null;
        }
    }

    /**
     * The sizes must be equal and every value of the first segment must appear somewhere in the
     * second, so ["a", "b"] and ["b", "a"] match.
     */
    public static boolean hasSameValues(TreePathSegment selectors1, TreePathSegment selectors2) {
        if(selectors1.values.size() != selectors2.values.size()) {
            return false;
        }
        else {
            for(int i=0; i<selectors1.values.size(); i++) {
                if(!selectors2.values.contains(selectors1.values.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * @return bool: gleiche gruppe von zahlen oder gleiche strings in beliebiger reihenfolge
     */
    public static boolean isSamePath(TreePathSegment segment1, TreePathSegment segment2) {
        // Integer segments act as wildcards, so any two of them count as the same path whatever
        // their numbers; only string segments compare values.
        if(!haveSameKind(segment1, segment2)) {
            return false;
        }
        else if(segment1.kind.equals("integers")) {
            return true;
        }
        else {
            return hasSameValues(segment1, segment2);
        }
    }

    /**
     * Treepathsegment target wird mutiert.
     * bei unterschiedlicher kind wird ein Fehler ausgegeben.
     *
     * in labels und values werden nicht vorhandene label hinzugefügt.
     */
    public static void merge(final TreePathSegment target, final TreePathSegment update) {
        // A kind mismatch is printed, but the merge still continues.
        if(!TreePathSegment.haveSameKind(target, update)) {
            try {
                throw new Exception("TreePathSegments müssen den gleichen type haben um sie mergen zu können");
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        // Each new label is added together with the value at the same index in update. For
        // example, target ["a"] merged with update ["a", "b"] gives target ["a", "b"].
        update.labels.forEachIndexed(new ItemList.Visitor<String>() {
            @Override
            public void visit(String it, int i) {
                if (!target.labels.contains(it)) {
                    target.labels.add(it);
                    target.values.add(update.values.get(i));
                }
            }
        });
    }

    public JSONArray toJsonArray() {
        final JSONArray jsonArray = new JSONArray();
        values.forEachIndexed(new ItemList.Visitor<Object>() {
            @Override
            public void visit(Object it, int i) {
                jsonArray.put(it);
            }
        });
        return jsonArray;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TreePathSegment that = (TreePathSegment) o;

        // Unlike isSamePath, equality also compares the values of integer segments, in any order.
        return haveSameKind(that, this) && hasSameValues(this, that);

    }

    @Override
    public String toString() {
        // Prints the labels without spaces, for example [a,b] or [1,2].
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for(int i=0; i<labels.size(); i++) {
            sb.append(labels.get(i));
            if(i < labels.size() - 1) {
                sb.append(",");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
