package c.b.b.u;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Pairs a Type with its raw class and a hash fixed at construction. Equality and hashing use only
 * the stored type.
 */
public class a_2<T> {
  final Type b;
  final Class<? super T> a;
  final int c_4;
  
  @SuppressWarnings("unchecked")
  protected a_2() {
    this.b = b(getClass());
    this.a = (Class<? super T>) $Gson$Types.getRawType(b);
    this.c_4 = this.b.hashCode();
  }

  @SuppressWarnings("unchecked")
  a_2(Type type) {
    com.google.gson.internal.$Gson$Preconditions.checkNotNull(type);
    this.b = $Gson$Types.canonicalize((Type) type);
    this.a = (Class<? super T>) $Gson$Types.getRawType(this.b);
    this.c_4 = this.b.hashCode();
  }
  
  @SuppressWarnings("unchecked")
  public static <T> a_2<T> a(Class<T> type) {
    return (a_2<T>) new a_2<Object>(type);
  }
  
  public static a_2<?> a(Type type) {
    return new a_2<Object>(type);
  }
  
  // Reads the first type argument of the given class's generic superclass.
  static Type b(Class<?> subclass) {
    Type superclassType = subclass.getGenericSuperclass();
    // A raw superclass means the subclass gave no type argument, so there is nothing to read.
    if (superclassType instanceof Class) {
      throw new RuntimeException("Missing type parameter.");
    }
    ParameterizedType parameterizedType = (ParameterizedType) superclassType;
    return $Gson$Types.canonicalize(parameterizedType.getActualTypeArguments()[0]);
  }

  public final Class<? super T> a() {
    return a;
  }

  public final Type b() {
    return b;
  }

  @Override public final boolean equals(Object o) {
    if (o instanceof a_2) {
      a_2<?> that = (a_2<?>) o;
      // Only the types are compared; a and c_4 follow from b.
      return $Gson$Types.equals(this.b, that.b);
    }
    return false;
  }

  @Override public final int hashCode() {
    return this.c_4;
  }

  @Override public final String toString() {
    return $Gson$Types.typeToString(b);
  }
}
