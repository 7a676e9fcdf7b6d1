/*
 * Takes the second type argument of the direct generic superclass; for example, Page extends
 * Base<Binding, MyViewModel> gives MyViewModel.class.
 */
package com.mimelor.xiaoyustory.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 从页面的泛型父类取ViewModel类型
 */
public final class ViewModelClassUtil {

    /**
     * 父类的第2个泛型参数，取不到时返回null
     */
    public static Class getViewModelClass(Object object) {
        Type type = object.getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            // Only the direct superclass is read, and a type variable or parameterized type in
            // that position is not a Class, which also gives null.
            if (args.length > 1 && args[1] instanceof Class) {
                return (Class) args[1];
            }
        }
        return null;
    }
}
