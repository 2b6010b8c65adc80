/*
 * Checks ConfigChooser's pick among EGL configs without a device. Each test builds configs from
 * five attribute values, lists them through a fake EGL10, and asks for the index of the config
 * that chooseConfig returns. The fake answers only config enumeration and attribute queries. That
 * is enough to pin down the chooser's preference between depth and stencil, which depth and red
 * sizes it refuses, and how the client version and surface-type bits filter the list.
 */
package com.talnelix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConfigChooserTest
{
    private static final int ES = ConfigChooser.EGL_OPENGL_ES_BIT;
    private static final int ES2 = ConfigChooser.EGL_OPENGL_ES2_BIT;
    /**
     * These are the values of EGL's EGL_PBUFFER_BIT and EGL_WINDOW_BIT. A config's surface field
     * is therefore a bit mask that the chooser tests against the requested surface type.
     */
    private static final int PBUFFER = 1;
    private static final int WINDOW = 4;

    /** A config as its attributes. */
    private static class Config extends EGLConfig
    {
        /**
         * Values are in the order of ListedConfigs.ATTRIBUTES. The constructor's parameter order
         * must match that array, or attribute queries return the wrong field.
         */
        final int[] mAttributes;

        Config(int depth, int red, int stencil, int renderable, int surface)
        {
            mAttributes = new int[] { depth, red, stencil, renderable, surface };
        }
    }

    /**
     * An EGL display that lists the given configs and does nothing else. It is a class of its
     * own, not a proxy: EGL10's static fields would load the platform EGL, whose natives the JVM
     * lacks.
     */
    private static class ListedConfigs implements EGL10
    {
        /**
         * Position in this array maps each EGL attribute to its slot in Config.mAttributes. An
         * attribute that is not listed here is never written, so the caller's value[0] keeps
         * whatever it held.
         */
        private static final int[] ATTRIBUTES = { EGL_DEPTH_SIZE, EGL_RED_SIZE, EGL_STENCIL_SIZE, EGL_RENDERABLE_TYPE, EGL_SURFACE_TYPE };
        private final Config[] mConfigs;

        ListedConfigs(Config... configs)
        {
            mConfigs = configs;
        }

        /**
         * Follows EGL's two-call pattern. With configs null, only the count is reported. Otherwise
         * at most size configs are copied, while count[0] still gives the full length of the
         * listing.
         */
        public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count)
        {
            if (configs != null) System.arraycopy(mConfigs, 0, configs, 0, Math.min(size, mConfigs.length));
            count[0] = mConfigs.length;
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
        {
            // config must be a Config from this listing, or the cast throws.
            for (int i = 0; i < ATTRIBUTES.length; i++) if (ATTRIBUTES[i] == attribute) value[0] = ((Config) config).mAttributes[i];
            return true;
        }

        /**
         * The rest answer false, null or 0 and do nothing, so only enumeration and attribute
         * queries give real answers.
         */
        public boolean eglChooseConfig(EGLDisplay d, int[] a, EGLConfig[] c, int s, int[] n) { return false; }
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int r) { return null; }
        public EGLDisplay eglGetDisplay(Object n) { return null; }
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object b) { return false; }
    }

    /** Index of the config that the chooser picks from this listing, or -1 for none. */
    private static int choose(int version, int surfaceType, Config... configs)
    {
        // The display is null because the fake never looks at it.
        EGLConfig picked = new ConfigChooser(version, surfaceType).chooseConfig(new ListedConfigs(configs), null);

        // Compares by identity, so -1 means chooseConfig returned null or an object that is not in
        // the listing.
        for (int i = 0; i < configs.length; i++) if (configs[i] == picked) return i;
        return -1;
    }

    @Test
    public void fallsBackFromDeepNoStencilToDeepAnyStencilToShallow()
    {
        Config deepStencil = new Config(24, 8, 8, ES2, WINDOW);
        Config deepNoStencil = new Config(24, 8, 0, ES2, WINDOW);
        Config shallowNoStencil = new Config(16, 8, 0, ES2, WINDOW);
        Config shallowStencil = new Config(16, 8, 8, ES2, WINDOW);
        Config tooShallow = new Config(8, 8, 0, ES2, WINDOW);

        // Trace, with all configs ES2, window and 8-bit red. At depth 24, no stencil beats stencil
        // (index 1). 24 with stencil beats 16 without (index 1). At 16, no stencil wins again
        // (index 1). Depth 8 is never picked, so 16 with stencil wins (index 0). With only depth 8
        // and a 5-bit red on offer, nothing is picked.
        assertEquals(1, choose(2, 0, deepStencil, deepNoStencil));
        assertEquals(1, choose(2, 0, shallowNoStencil, deepStencil));
        assertEquals(1, choose(2, 0, shallowStencil, shallowNoStencil));
        assertEquals(0, choose(2, 0, shallowStencil, tooShallow));
        assertEquals(-1, choose(2, 0, tooShallow, new Config(24, 5, 0, ES2, WINDOW)));
    }

    @Test
    public void clientVersionAndSurfaceBitsMustBeSupported()
    {
        Config es1Window = new Config(24, 8, 0, ES, WINDOW);
        Config es2Window = new Config(24, 8, 0, ES2, WINDOW);
        Config es2Pbuffer = new Config(24, 8, 0, ES2, PBUFFER);

        // Version 2 takes the ES2-renderable config and version 1 the ES one, while version 3
        // matches neither. A surface type of 0 adds no requirement, whereas PBUFFER passes over
        // the window-only config.
        assertEquals(1, choose(2, 0, es1Window, es2Window));
        assertEquals(0, choose(1, 0, es1Window, es2Window));
        assertEquals(-1, choose(3, 0, es1Window, es2Window));
        assertEquals(1, choose(2, PBUFFER, es2Window, es2Pbuffer));
    }
}
