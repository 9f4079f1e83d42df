/*
 * Wraps Java reflection so callers can name a class by string and call its public methods or read
 * and write any field it declares, static or instance. Each helper loads the class with
 * Class.forName, resolves the member, then calls or accesses it. Every caught reflection failure
 * is logged under logTag and swallowed: getters and invokers return null, setters simply do
 * nothing. So a null result cannot be told apart from a member that really returns or holds null.
 * The helpers share no state beyond the log tag.
 */
package com.garravo.shield.util;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RefInvoke {
  private static String logTag = "RefInvoke";
    /**
     * Package-private and empty; every member is static, so callers never need an instance.
     */
    RefInvoke() {
    }

    /**
     * 调用类的静态方法，接收者为null
     *
     * @param className 类名
     * @param methodName 静态方法名
     * @param pareTyples 方法参数类型
     * @param pareVaules 方法参数值
     * @return 方法的返回值
     */
    public static Object invokeStaticMethod(String className,
                                            String methodName,
                                            Class[] pareTyples,
                                            Object[] pareVaules) {
        try {
            Class clazz = Class.forName(className);
            // getMethod finds only public methods, inherited ones included. The parameter types
            // must match the declaration exactly, so int.class and Integer.class are not
            // interchangeable.
            Method method = clazz.getMethod(methodName, pareTyples);
            // Example: invokeStaticMethod("java.lang.System", "currentTimeMillis", new Class[0],
            // new Object[0]) returns the time boxed as a Long. If the method named is not static,
            // the null receiver raises NullPointerException, which none of the catch blocks
            // handle, so it reaches the caller.
            return method.invoke(null, pareVaules);
        } catch (SecurityException e) {
          Log.e(logTag, "invokeStaticMethod SecurityException", e);
        } catch (IllegalArgumentException e) {
          Log.e(logTag, "invokeStaticMethod IllegalArgumentException", e);
        } catch (IllegalAccessException e) {
          Log.e(logTag, "invokeStaticMethod IllegalAccessException", e);
        } catch (NoSuchMethodException e) {
          Log.e(logTag, "invokeStaticMethod NoSuchMethodException", e);
        } catch (InvocationTargetException e) {
          // InvocationTargetException wraps an exception thrown by the called method itself; it is
          // logged like the others and the method still returns null.
          Log.e(logTag, "invokeStaticMethod InvocationTargetException", e);
        } catch (ClassNotFoundException e) {
          Log.e(logTag, "invokeStaticMethod ClassNotFoundException", e);
        }
        return null;
    }

    /**
     * 调用对象的method方法
     *
     * @param className 类名
     * @param methodName 方法名
     * @param receiver 方法接收者
     * @param pareTyples 方法参数类型
     * @param pareVaules 方法参数值
     * @return 方法的返回值
     */
    public static Object invokeMethod(String className,
                                      String methodName,
                                      Object receiver,
                                      Class[] pareTyples,
                                      Object[] pareVaules) {
        try {
            Class clazz = Class.forName(className);
            Method method = clazz.getMethod(methodName, pareTyples);
            // The receiver must be an instance of className or a subclass, otherwise invoke throws
            // IllegalArgumentException, which is logged. A null receiver raises
            // NullPointerException, which propagates.
            return method.invoke(receiver, pareVaules);
        } catch (SecurityException e) {
          Log.e(logTag, "invokeMethod SecurityException", e);
        } catch (IllegalArgumentException e) {
          Log.e(logTag, "invokeMethod IllegalArgumentException", e);
        } catch (IllegalAccessException e) {
          Log.e(logTag, "invokeMethod IllegalAccessException", e);
        } catch (NoSuchMethodException e) {
          Log.e(logTag, "invokeMethod NoSuchMethodException", e);
        } catch (InvocationTargetException e) {
          Log.e(logTag, "invokeMethod InvocationTargetException", e);
        } catch (ClassNotFoundException e) {
          Log.e(logTag, "invokeMethod ClassNotFoundException", e);
        }
        return null;
    }

    /**
     * 获取对象的field
     *
     * @param className 类名
     * @param receiver field所属对象
     * @param field 域名
     * @return field域的值
     */
    public static Object getFieldOjbect(String className,
                                        Object receiver,
                                        String field) {
        try {
            Class clazz = Class.forName(className);
            // getDeclaredField looks only in the named class, not its superclasses. An inherited
            // field must be requested with the name of the class that declares it.
            Field f = clazz.getDeclaredField(field);
            // Lifts the private and protected access checks so any declared field can be read.
            f.setAccessible(true);
            // Primitive field values come back boxed, for example an int field yields an Integer.
            return f.get(receiver);
        } catch (SecurityException e) {
          Log.e(logTag, "getFieldOjbect SecurityException", e);
        } catch (NoSuchFieldException e) {
          Log.e(logTag, "getFieldOjbect NoSuchFieldException", e);
        } catch (IllegalArgumentException e) {
            Log.e(logTag,"getFieldOjbect IllegalArgumentException", e);
        } catch (IllegalAccessException e) {
            Log.e(logTag,"getFieldOjbect IllegalAccessException", e);
        } catch (ClassNotFoundException e) {
            Log.e(logTag,"getFieldOjbect ClassNotFoundException", e);
        }

        return null;
    }

    /**
     * 获取静态field值
     *
     * @param className 类名
     * @param field 域名
     * @return field域值
     */
    public static Object getStaticFieldOjbect(String className,
                                              String field) {

        try {
            Class clazz = Class.forName(className);
            Field f = clazz.getDeclaredField(field);
            f.setAccessible(true);
            // A null receiver works only for static fields; for an instance field, get(null)
            // throws NullPointerException, which is not caught.
            return f.get(null);
        } catch (SecurityException e) {
            Log.e(logTag,"getStaticFieldOjbect SecurityException", e);
        } catch (NoSuchFieldException e) {
            Log.e(logTag,"getStaticFieldOjbect NoSuchFieldException", e);
        } catch (IllegalArgumentException e) {
            Log.e(logTag,"getStaticFieldOjbect IllegalArgumentException", e);
        } catch (IllegalAccessException e) {
            Log.e(logTag,"getStaticFieldOjbect IllegalAccessException", e);
        } catch (ClassNotFoundException e) {
            Log.e(logTag,"getStaticFieldOjbect ClassNotFoundException", e);
        }

        return null;
    }

    /**
     * 设置一个对象field的值
     *
     * @param className 类名
     * @param field 域名
     * @param receiver 该域所属的对象
     * @param receiverValue 该域的新值
     */
    public static void setFieldOjbect(String className,
                                      String field,
                                      Object receiver,
                                      Object receiverValue) {

        try {
            Class clazz = Class.forName(className);
            Field f = clazz.getDeclaredField(field);
            f.setAccessible(true);
            // For a primitive field the new value is unboxed. A value of the wrong type throws
            // IllegalArgumentException, which is logged, and the field keeps its old value.
            f.set(receiver, receiverValue);
        } catch (SecurityException e) {
          Log.e(logTag,"setFieldOjbect SecurityException", e);
        } catch (NoSuchFieldException e) {
          Log.e(logTag,"setFieldOjbect NoSuchFieldException", e);
        } catch (IllegalArgumentException e) {
          Log.e(logTag,"setFieldOjbect IllegalArgumentException", e);
        } catch (IllegalAccessException e) {
          Log.e(logTag,"setFieldOjbect IllegalAccessException", e);
        } catch (ClassNotFoundException e) {
          Log.e(logTag,"setFieldOjbect ClassNotFoundException", e);
        }

    }

    /**
     * 给静态变量赋值
     *
     * @param className 类名
     * @param field 域名
     * @param receiverValue 该域的值
     */
    public static void setStaticOjbect(String className,
                                       String field,
                                       Object receiverValue) {
        try {
            Class clazz = Class.forName(className);
            Field f = clazz.getDeclaredField(field);
            f.setAccessible(true);
            // Even after setAccessible, writing a static final field throws
            // IllegalAccessException, which is logged and leaves the value unchanged.
            f.set(null, receiverValue);
        } catch (SecurityException e) {
          Log.e(logTag,"setStaticOjbect SecurityException", e);
        } catch (NoSuchFieldException e) {
          Log.e(logTag,"setStaticOjbect NoSuchFieldException", e);
        } catch (IllegalArgumentException e) {
          Log.e(logTag,"setStaticOjbect IllegalArgumentException", e);
        } catch (IllegalAccessException e) {
          Log.e(logTag,"setStaticOjbect IllegalAccessException", e);
        } catch (ClassNotFoundException e) {
          Log.e(logTag,"setStaticOjbect ClassNotFoundException", e);
        }

    }

}
