/*
 * Gives GPU tests a GL context: the constructor initialises GLFW, creates the window and loads GL
 * functions, and close releases the context and destroys the window.
 */
package com.chad.tensuraarchiveboot;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/** A hidden window with an OpenGL 3.2 core context, current on the calling thread. */
final class GlWindow implements AutoCloseable {
    final long handle;

    GlWindow(int width, int height) {
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("Cannot initialise GLFW");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        // These core, forward-compatible 3.2 hints are the same ones the early window stub uses.
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        handle = GLFW.glfwCreateWindow(width, height, "test", 0L, 0L);
        GLFW.glfwMakeContextCurrent(handle);
        // Loads LWJGL's GL entry points for the context that is now current; GL32C calls on this
        // thread need this first.
        GL.createCapabilities();
    }

    @Override
    public void close() {
        // The context is released before the window is destroyed.
        GLFW.glfwMakeContextCurrent(0L);
        GLFW.glfwDestroyWindow(handle);
    }
}
