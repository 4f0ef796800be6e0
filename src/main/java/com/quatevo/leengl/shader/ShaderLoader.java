/*
 * Turns two raw resources holding GLSL text into a linked GLES 2.0 program handle. createProgram
 * compiles the vertex and fragment sources through compile, which reads each resource with
 * readRaw, then attaches, links and checks the link status. Each failure path logs, frees the GL
 * objects made so far and returns 0. All GLES20 calls need a current context on the calling
 * thread.
 */
package com.quatevo.leengl.shader;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds GL programs from GLSL sources kept in res/raw. Needs a current GL context.
 */
public class ShaderLoader {
    private static final String TAG = "ShaderLoader";

    /**
     * Returns the linked program, or 0 when a source cannot be read, compiled or linked (the log
     * says why).
     */
    public static int createProgram(Context context, int vertexRawId, int fragmentRawId) {
        int vertex = compile(context, GLES20.GL_VERTEX_SHADER, vertexRawId);
        int fragment = compile(context, GLES20.GL_FRAGMENT_SHADER, fragmentRawId);
        // Both shaders are compiled before this check, so when only one fails the other is freed
        // here; GL ignores a delete of handle 0.
        if (vertex == 0 || fragment == 0) {
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Once linked, the program keeps what it needs; the shaders go when it is deleted.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A status of 0 means GL_FALSE; the info log is read before the program is deleted.
        if (status[0] == 0) {
            Log.e(TAG, "Link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int compile(Context context, int type, int rawId) {
        String source;
        try {
            source = readRaw(context, rawId);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read shader " + rawId, e);
            return 0;
        }
        // The shader object is created only after the source has been read, so a read failure
        // leaves nothing to free.
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "Compile failed in " + context.getResources().getResourceEntryName(rawId)
                    + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static String readRaw(Context context, int rawId) throws IOException {
        InputStream in = context.getResources().openRawResource(rawId);
        try {
            // The whole resource is collected before decoding, so a multi-byte UTF-8 character
            // split across two 1 KB chunks still decodes correctly.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
