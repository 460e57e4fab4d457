/*
 * Connects an OpenGL ES surface to the native engine. The constructor asks the engine for its GLES
 * version, then installs a renderer whose GameManager handles surface setup and draws each frame
 * on the rendering thread. Key events are handed to that GameManager's queue. Touches are scaled
 * to the render size and sent straight to the engine from the UI thread. The touch handler records
 * which pointers are down, and a cancel, a focus change or a focus return turns each of them into
 * a cancel for the engine.
 */
package com.taltatia.mortar;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The surface the game renders into. Its renderer owns the GameManager and runs each rendering
 * callback while holding NativeGameLib's sync object, so calls into the engine from other threads
 * wait for the frame to end. Keys are queued for the next frame; touches go to the engine at once.
 */
public class MortarGameView extends GLSurfaceView implements IMortarGameView
{
    /**
     * Created in the constructor and kept so that RegisterKeyEvent can reach its GameManager.
     */
    private GameRenderer mRenderer = null;
    private GameTouchInputHandler mTouchInputHandler = new GameTouchInputHandler();

    // Size the surface renders at, set by UpdateScreenSize; 0 while it follows the view's size
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;

    /**
     * The constructor is private, so this factory is the only way to build the view, and callers
     * see it only as IMortarGameView.
     */
    public static IMortarGameView Construct(Context context, MortarGameActivity activity)
    {
        return new MortarGameView(context, activity);
    }

    private MortarGameView(Context context, MortarGameActivity activity)
    {
        super(context);

        // GLSurfaceView accepts the client version only before setRenderer. This is a native call,
        // so the engine library must already be loaded when the view is built.
        setEGLContextClientVersion(NativeGameLib.GLESVersion());

        mRenderer = new GameRenderer(context, activity);
        // From here on, the rendering thread calls the GameRenderer callbacks below.
        setRenderer(mRenderer);

        // Focus is needed for key events to reach the view.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Sizes of 0 or less leave touch positions unscaled (see SendTouch). The values are read on
     * the UI thread when touches arrive.
     */
    public void UpdateScreenSize(int width, int height)
    {
        mScreenWidth = width;
        mScreenHeight = height;
    }

    public View getSurfaceView()
    {
        return this;
    }

    public void RegisterKeyEvent(KeyEvent event)
    {
        // No lock is taken here. The key waits in the GameManager until the renderer's next frame.
        mRenderer.mGameManager.RegisterKeyEvent(event);
    }

    public TouchInputHandler getTouchInputHandler()
    {
        return mTouchInputHandler;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // All touches go to the handler, which consumes every event so that the later moves and
        // ups of a gesture keep arriving.
        return mTouchInputHandler.onTouchEvent(event);
    }

    private static class GameRenderer implements GLSurfaceView.Renderer
    {
        /**
         * Built on the thread that constructs the view, but its surface and frame methods are only
         * ever run from the callbacks below.
         */
        private GameManager mGameManager = null;

        GameRenderer(Context context, MortarGameActivity activity)
        {
            mGameManager = new GameManager(context, activity);
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            // Holding the sync object keeps input and controller calls from other threads out of
            // the engine while the surface is set up.
            synchronized (NativeGameLib.GetSyncObj())
            {
                mGameManager.onSurfaceCreated(gl, config);
            }
        }

        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            synchronized (NativeGameLib.GetSyncObj())
            {
                mGameManager.onSurfaceChanged(gl, width, height);
            }
        }

        public void onDrawFrame(GL10 gl)
        {
            synchronized (NativeGameLib.GetSyncObj())
            {
                // A whole frame runs under the lock, so a touch arriving mid-frame waits until the
                // frame ends.
                mGameManager.Render(gl);
            }
        }
    }

    /**
     * Each pointer's down, moves and up go to the engine, in the surface's own size. Pointers that
     * are still down when the window's focus changes never get their up, so they are cancelled.
     */
    private class GameTouchInputHandler implements TouchInputHandler
    {
        /**
         * Pointer id to the last position sent for it. A cancel reports these positions.
         */
        private SparseArray<PointF> mPointersDown = new SparseArray<PointF>();

        public boolean onTouchEvent(MotionEvent event)
        {
            // The player is back: sound paused by the screen lock resumes
            SoundStateManager.onTouch();

            synchronized (NativeGameLib.GetSyncObj())
            {
                switch (event.getActionMasked())
                {
                    // The first pointer down and any later pointer down reach the engine alike as
                    // ACTION_DOWN, for the pointer at the action index only.
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        SendTouch(MotionEvent.ACTION_DOWN, event, event.getActionIndex());
                        break;

                    // Likewise, the last up and any other pointer's up both become ACTION_UP for
                    // the one pointer at the action index.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        SendTouch(MotionEvent.ACTION_UP, event, event.getActionIndex());
                        break;

                    // A move batch carries every pointer that is down, so each is sent. With two
                    // fingers down, one event makes two touchEvent calls.
                    case MotionEvent.ACTION_MOVE:
                        for (int i = 0; i < event.getPointerCount(); i++)
                        {
                            SendTouch(MotionEvent.ACTION_MOVE, event, i);
                        }
                        break;

                    // The system has taken the gesture away, so every pointer still recorded is
                    // cancelled.
                    case MotionEvent.ACTION_CANCEL:
                        CancelTouches();
                        break;
                }
            }
            return true;
        }

        /**
         * Pointers held while focus was away never sent their ups, so any still recorded are
         * cancelled before new input.
         */
        public void onFocusRetrieved()
        {
            synchronized (NativeGameLib.GetSyncObj())
            {
                CancelTouches();
            }
        }

        public void onFocusLost()
        {
            synchronized (NativeGameLib.GetSyncObj())
            {
                CancelTouches();
            }
        }

        /**
         * Position in the surface's render size. For example, with the view 1080 wide and the
         * screen width set to 720, x = 540 becomes 540 * 720 / 1080 = 360.
         */
        private void SendTouch(int action, MotionEvent event, int index)
        {
            int id = event.getPointerId(index);
            float x = event.getX(index);
            float y = event.getY(index);

            // Scaling happens only when both render sizes are set and the view has been laid out.
            // This also keeps a zero view width out of the divisor.
            if (mScreenWidth > 0 && mScreenHeight > 0 && getWidth() > 0 && getHeight() > 0)
            {
                x = x * mScreenWidth / getWidth();
                y = y * mScreenHeight / getHeight();
            }

            // An up removes the pointer. Downs and moves store its latest position, so a later
            // cancel reports where the pointer last was.
            if (action == MotionEvent.ACTION_UP)
            {
                mPointersDown.remove(id);
            }
            else
            {
                mPointersDown.put(id, new PointF(x, y));
            }

            NativeGameLib.touchEvent(action, id, x, y);
        }

        private void CancelTouches()
        {
            // Sends one cancel per pointer still down, with its id and last position. Clearing
            // afterwards makes a second cancel send nothing.
            for (int i = 0; i < mPointersDown.size(); i++)
            {
                PointF position = mPointersDown.valueAt(i);
                NativeGameLib.touchEvent(MotionEvent.ACTION_CANCEL, mPointersDown.keyAt(i), position.x, position.y);
            }
            mPointersDown.clear();
        }
    }
}
