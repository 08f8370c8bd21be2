/*
 * Converts between JSON arrays and Java collections. supports admits any Collection subtype.
 * deserialize accepts only the JSON array class a, builds a concrete collection through
 * createCollection from the raw class, and converts each element with ObjectDeserializer against
 * the first type argument. serialize goes the other way: it turns any Iterable into an ArrayList
 * of ObjectSerializer results, in iteration order.
 */
package unnamed;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

import org.json.alipay.JSONException;

public final class CollectionDeserializer implements JsonSerializer, JsonDeserializer {
    @Override
    public final boolean supports(Class cls) {
        return Collection.class.isAssignableFrom(cls);
    }

    @Override
    public final Object deserialize(Object value, Type type) throws IllegalAccessException, InstantiationException, JSONException {
        
        // A subclass or any other kind of value yields null, because the check is exact class
        // equality rather than instanceof.
        if (!value.getClass().equals(org.json.alipay.a.class)) {
            return null;
        }
        Class rawClass = TypeUtil.getRawClass(type);
        org.json.alipay.a array = (org.json.alipay.a) value;
        Collection obj = createCollection(rawClass, type);

        // Without a type argument the element type is unknown, so a raw collection type yields
        // null even though a collection was already created.
        if (type instanceof ParameterizedType) {
            Type actualTypeArgument = ((ParameterizedType) type).getActualTypeArguments()[0];
            for (int i = 0; i < array.a(); i++) {
                obj.add(ObjectDeserializer.a(array.a(i), actualTypeArgument));
            }
            return obj;
        }
        Logger.a("Does not support the implement for generics.");
        return null;
    }

    /**
     * Order matters, because the first concrete class the requested type can hold wins: Collection
     * or Set get a HashSet, SortedSet gets a TreeSet and List gets an ArrayList. Any other type
     * falls back to its no-argument constructor, and a failure there logs and returns null.
     */
    public static Collection createCollection(Class cls, Type type) {
        if (cls == AbstractCollection.class) {
            return new ArrayList();
        }
        if (cls.isAssignableFrom(HashSet.class)) {
            return new HashSet();
        }
        if (cls.isAssignableFrom(LinkedHashSet.class)) {
            return new LinkedHashSet();
        }
        if (cls.isAssignableFrom(TreeSet.class)) {
            return new TreeSet();
        }
        if (cls.isAssignableFrom(ArrayList.class)) {
            return new ArrayList();
        }
        if (cls.isAssignableFrom(EnumSet.class)) {
            // EnumSet needs its element class, which is taken from the first type argument.
            return EnumSet.noneOf((Class) (type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class));
        }
        try {
            return (Collection) cls.newInstance();
        } catch (Exception e) {
            Logger.a("create instane error, class ".concat(cls.getName()));
            return null;
        }
    }

    @Override
    public final Object serialize(Object collection) throws IllegalAccessException {
        Iterable collection2 = (Iterable) collection;
        List list = new ArrayList();
        Iterator it = collection2.iterator();
        while (it.hasNext()) {
            list.add(ObjectSerializer.serialize(it.next()));
        }
        return list;
    }
}
