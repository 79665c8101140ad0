/*
 * Creates Rhino JavaScript objects of a given AsScriptableObject subclass in the top-level scope
 * that encloses the caller's scope. The first time a class is requested for a top-level scope, it
 * is registered there with defineClass. A weak map from each top-level scope to its list of
 * registered classes records which classes are already defined, so entries for scopes that are no
 * longer referenced can be dropped. newObject needs a current Rhino Context on the calling thread,
 * because it builds the object through that context.
 */
package com.prirero.android.appscripts.utils;

import com.prirero.android.appscripts.AsScriptableObject;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.WeakHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Factory for AsScriptableObjects. Defines each class once per top-level scope.
 *
 */
public final class AsObjectFactory {

    private AsObjectFactory() {
    }

    /**
     * Keys are top-level scopes, held weakly. Each value lists the classes already passed to
     * defineClass for that scope, so a class is defined at most once per scope.
     */
    final static WeakHashMap<Scriptable, ArrayList<Class<? extends AsScriptableObject>>> perScopeRegisteredToExposeJavaClasses = new
            WeakHashMap<>();

    public static <T extends AsScriptableObject> T newObject(Scriptable currentScope, Class<T>
            asClass)
            throws IllegalAccessException, InvocationTargetException, InstantiationException {

        final Scriptable topScope = ScriptableObject.getTopLevelScope(currentScope);
        Context context = Context.getCurrentContext();

        ArrayList<Class<? extends AsScriptableObject>> exposedClasses = perScopeRegisteredToExposeJavaClasses.get
                (topScope);

        if (exposedClasses == null) {
            exposedClasses = new ArrayList<>();

            perScopeRegisteredToExposeJavaClasses.put(topScope, exposedClasses);
        }

        // The list is searched linearly. A class already recorded for this scope skips defineClass
        // and goes straight to construction.
        if (!exposedClasses.contains(asClass)) {

            exposedClasses.add(asClass);

            ScriptableObject.defineClass(topScope, asClass);
        }

        // The constructor is looked up by the class's simple name in the top scope, so that name
        // must match the one defineClass registered.
        final T newAsObjectDescendant = (T) context.newObject(topScope, asClass.getSimpleName());

        return newAsObjectDescendant;

    }
}
