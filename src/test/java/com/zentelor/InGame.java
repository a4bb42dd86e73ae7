package com.zentelor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.fabricmc.loader.stub.Knot;
import standin.SharedServer;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;

/**
 * Runs each test method in a fresh game, as the launcher starts one: the test class is loaded
 * again through a new game class loader, so the mod, the stand-ins and their static state are new
 * and the mixins are applied. The outside servers' stand-in is up.
 */
public final class InGame implements InvocationInterceptor {
    @Override
    public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> call,
                                    ExtensionContext context) throws Throwable {
        invocation.skip();
        SharedServer.ensureRunning();
        ClassLoader game = Knot.newGameClassLoader();
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        thread.setContextClassLoader(game);
        try {
            Class<?> testClass = game.loadClass(call.getTargetClass().getName());
            Constructor<?> constructor = testClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            Method method = testClass.getDeclaredMethod(call.getExecutable().getName());
            method.setAccessible(true);
            method.invoke(constructor.newInstance());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            thread.setContextClassLoader(before);
        }
    }
}
