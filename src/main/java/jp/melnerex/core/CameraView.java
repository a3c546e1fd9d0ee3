/*
 * Shows a camera preview on a SurfaceView that follows the surface lifecycle. surfaceCreated opens
 * camera 0, surfaceChanged records the view size and configures the camera, and surfaceDestroyed
 * releases it. Configuration picks a picture size with a height/width ratio of 0.75 near a target
 * height, then a preview size with the same ratio, and resizes the view to fit the rotated
 * preview. It also records which flash modes the camera reports. Opening, releasing, focusing,
 * shooting and preview restarts lock on this view so that they do not overlap.
 */
package jp.melnerex.core;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * カメラプレビューを表示するViewクラス
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder _holder;
	private Camera _camera;
	private int _camInx = 0;
	private int _camFacing;
	/**
	 * The view size is kept so that changeCamera can reconfigure without a new surfaceChanged; it
	 * is 0 until the first surfaceChanged.
	 */
	private int _viewWidth, _viewHeight, _frameWidth, _frameHeight;

    /**
     * Indexed by the FLASH_MODE_ constants and refilled on every configuration pass.
     */
    private boolean[] _supportFlashMode = new boolean[3];
    private boolean _supportFlash = false;

    public static final float ASPECT = 0.75f;

    public static final int FLASH_MODE_OFF = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_AUTO = 2;

    /**
     * PICTURE_WIDTH is compared against a picture size's height in the selection below, because
     * sizes are landscape and the display is turned 90 degrees.
     */
    public static final int PICTURE_WIDTH = 960;
    public static final int PICTURE_HEIGHT = 1280;

	public CameraView(Context context) {
		super(context);
		_camFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
		_holder = getHolder();
		_holder.addCallback(this);
		_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        Debug.log("surfaceCreated");
		// Always opens index 0 when the surface is created, so a camera chosen earlier with
		// changeCamera is replaced after the surface is recreated.
		openCamera(0);
	}

	public void changeCamera(int index) {
		Debug.log("changeCamera " + index);
		openCamera(index);
		setCameraSetting(_viewWidth, _viewHeight);
	}

	/**
	 * Any open camera is released first, because a new one is opened in its place. Before API 9
	 * only the default camera can be opened, and _camFacing keeps its earlier value. A failure to
	 * attach the preview display is logged and the camera stays open.
	 */
	private void openCamera(final int id) {
		synchronized (this) {
			if (_camera != null) {
				releaseCamera();
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				_camera = Camera.open(id);
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(id, info);
				_camFacing = info.facing;
			} else {
				_camera = Camera.open();
			}
			try {
				_camera.setPreviewDisplay(_holder);
			} catch (IOException e) {
				Debug.error(e);
			}
			_camInx = id;
		}
	}

	public int getCamFacing(){
		return _camFacing;
	}

	public int getCameraIndex(){
		return _camInx;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Debug.log("surfaceChanged format = " + format + ", width = " + width + ", height = " + height);

		_viewWidth = width;
		_viewHeight = height;

		setCameraSetting(width, height);
	}

	/**
	 * Gives one height/width ratio per supported preview size; for example 640x480 gives 0.75.
	 */
	private List<Float> getCamPrevAspect(Camera.Parameters param){
		List<Camera.Size> list = param.getSupportedPreviewSizes();
		List<Float> res = new ArrayList<Float>();
		for (Camera.Size s : list) {
			res.add((float) s.height / s.width);
		}
		return res;
	}

    /**
     * Preview is stopped before the parameters change and restarted after setParameters.
     */
    private void setCameraSetting(int width, int height) {
		if (_camera != null) {
			_camera.stopPreview();
			_camera.setDisplayOrientation(90);

			int viewWidth = width;
			int viewHeight = height;
			int picWidth;
			int picHeight;
			int frameWidth;
			int frameHeight;

			Camera.Parameters param = _camera.getParameters();

			List<Float> prevAs = getCamPrevAspect(param);
			// Uses exact float equality, so a picture ratio counts only if some preview size has
			// exactly the same ratio.
			class CamSize {
				boolean exist(float a){
					for(float t : prevAs){
						if(a == t){
							return true;
						}
					}
                    Debug.log("exist  != " + a);
					return false;
				}
			}
			CamSize camSize = new CamSize();

			float cas = 0.75f;
			List<Camera.Size> list = param.getSupportedPictureSizes();
			picWidth = -1;
            picHeight = -1;
            // MIN_VALUE means nothing is chosen yet. While the best height is below 960, any
            // larger height wins; once it reaches 960 or more, only a smaller height that is still
            // at least 960 wins. Example at ratio 0.75 with heights 720, 1080 and 1536: 720 is
            // taken (dh -240), then 1080 (dh 120), then 1536 is rejected (576 is not less than
            // 120), so 1440x1080 is chosen.
            int minDH = Integer.MIN_VALUE;
			for (Camera.Size s : list) {
                Debug.log("cam pic size " + s.width + "x" + s.height + "(" + (float) s.height / s.width + ")");
                float a = (float) s.height / s.width;
                float d = cas - a;
                boolean ok = false;
                if(0.0f == d && camSize.exist(a)){
                    int dh = s.height - PICTURE_WIDTH;
                    if(minDH < 0){
                        if(minDH < dh){
                            ok = true;
                        }
                    }else {
                        if(0 <= dh && dh < minDH){
                            ok = true;
                        }
                    }
                    if(ok) {
                        picWidth = s.width;
                        picHeight = s.height;
                        minDH = dh;
                        cas = a;
                    }
                }
			}

            // The second pass runs only when no size has exactly 0.75. It accepts ratios at or
            // below cas, and cas drops to each accepted ratio, so later candidates must not be
            // wider than the last pick.
            if(picWidth == -1){
                for (Camera.Size s : list) {
                    Debug.log("cam pic size " + s.width + "x" + s.height + "(" + (float) s.height / s.width + ")");
                    float a = (float) s.height / s.width;
					float d = cas - a;
					boolean ok = false;
					if(0.0f <= d && camSize.exist(a)){
						int dh = s.height - PICTURE_WIDTH;
						if(minDH < 0){
							if(minDH < dh){
								ok = true;
							}
						}else {
							if(0 <= dh && dh < minDH){
								ok = true;
							}
						}
                        if(ok) {
                            picWidth = s.width;
                            picHeight = s.height;
                            minDH = dh;
                            cas = a;
                        }
                    }
                }
            }

			// Among preview sizes with the chosen picture ratio, the one whose height is closest
			// to the view width wins. For a view width of 1080 with 1440x1080 and 960x720,
			// 1440x1080 wins with a difference of 0. If no ratio matches, the view dimensions are
			// used.
			list = param.getSupportedPreviewSizes();
			frameWidth = viewWidth;
			frameHeight = viewHeight;
			int w;
			int minW = Integer.MAX_VALUE;
			for (Camera.Size s : list) {
                Debug.log("cam prev size " + s.width + "x" + s.height + "(" + (float) s.height / s.width + ")");
                float a = (float) s.height / s.width;
                if (a == cas) {
					w = Math.abs(s.height - viewWidth);
					if (w < minW) {
						frameWidth = s.width;
						frameHeight = s.height;
						minW = w;
					}
				}
			}

            // フラッシュが搭載されているかの確認
            List<String> flashmodes = param.getSupportedFlashModes();
            // Flags are cleared so that a camera without flash, which reports a null mode list,
            // does not inherit the previous camera's flags.
            for(int i=0;i<_supportFlashMode.length;i++){
                _supportFlashMode[i] = false;
            }
            _supportFlash = false;
            if(flashmodes != null){
                for (String s : flashmodes ) {
                    if(s.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                        _supportFlashMode[FLASH_MODE_OFF] = true;
                        _supportFlash = true;
                    }
                    else if(s.equals(Camera.Parameters.FLASH_MODE_ON)) {
                        _supportFlashMode[FLASH_MODE_ON] = true;
                        _supportFlash = true;
                    }
                    else if(s.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                        _supportFlashMode[FLASH_MODE_AUTO] = true;
                        _supportFlash = true;
                    }

                    Debug.log("support flash mode: " + s);
                }
            }

            Debug.log("frameWidth = " + frameWidth + ", frameHeight = " + frameHeight);
            Debug.log("picWidth = " + picWidth + ", picHeight = " + picHeight);
			_frameWidth = frameWidth;
			_frameHeight = frameHeight;

            param.setPreviewSize(frameWidth, frameHeight);
			param.setPictureSize(picWidth, picHeight);
			param.setJpegQuality(100);

			_camera.setParameters(param);
			_camera.startPreview();

			// The preview is turned 90 degrees, so frameHeight spans the view width. Example: a
			// 1080x1920 view and a 1440x1080 frame give min(1.0, 1.333) = 1.0, and a centred
			// 1080x1440 layout. The layout params must be RelativeLayout params or the cast
			// throws.
			float afs = Math.min((float) width / frameHeight, (float) height / frameWidth);
            Debug.log("scale = " + afs + ", " + width + "/" + frameHeight);

			RelativeLayout.LayoutParams rlparam = (RelativeLayout.LayoutParams) getLayoutParams();
			rlparam.width = (int) (frameHeight * afs);
			rlparam.height = (int) (frameWidth * afs);
			rlparam.addRule(RelativeLayout.CENTER_IN_PARENT);
			setLayoutParams(rlparam);

		}
	}

    /**
     * Returns false when no camera is open or the mode is not supported. The mode must be 0 to 2,
     * or the array index throws.
     */
    public boolean setFlashMode(int mode){
        if (_camera != null) {
            Camera.Parameters param = _camera.getParameters();
            if(_supportFlashMode[mode]) {
                String str = null;
                switch(mode){
                    case FLASH_MODE_OFF:  str = Camera.Parameters.FLASH_MODE_OFF;   break;
                    case FLASH_MODE_ON:   str = Camera.Parameters.FLASH_MODE_ON;    break;
                    case FLASH_MODE_AUTO: str = Camera.Parameters.FLASH_MODE_AUTO;  break;
                }
                param.setFlashMode(str);
                _camera.setParameters(param);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns -1 for any mode other than off, on and auto, including a null mode.
     */
    public int getFlashMode(){
        int res = -1;
        Camera.Parameters param = _camera.getParameters();
        if(Camera.Parameters.FLASH_MODE_OFF.equals(param.getFlashMode())){
            res = FLASH_MODE_OFF;
        }
        else if(Camera.Parameters.FLASH_MODE_ON.equals(param.getFlashMode())){
            res = FLASH_MODE_ON;
        }
        else if(Camera.Parameters.FLASH_MODE_AUTO.equals(param.getFlashMode())){
            res = FLASH_MODE_AUTO;
        }

        return res;
    }

    public boolean isSupportFlashMode(int mode){
        return _supportFlashMode[mode];
    }

    public boolean isSupportFlash(){
        return _supportFlash;
    }

	/**
	 * Restarts the preview, for example after takePicture, which leaves the preview stopped.
	 */
	public void statrPreview() {
		synchronized (this) {
			if (_camera != null) {
				_camera.startPreview();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (this) {
            Debug.log("surfaceDestoyed");
			releaseCamera();
		}
	}

	/**
	 * Callers hold the lock on this view. The preview callback is cleared before release so that
	 * no frame is delivered to a released camera.
	 */
	private void releaseCamera() {
		if (_camera != null) {
			_camera.stopPreview();
			_camera.setPreviewCallback(null);
			_camera.release();
			_camera = null;
		}
	}

	/**
	 * Does nothing while no camera is open.
	 */
	public void autofocus(Camera.AutoFocusCallback acb) {
		synchronized (this) {
			if (_camera != null) {
				_camera.autoFocus(acb);
			}
		}
	}

	/**
	 * Does nothing while no camera is open; the callbacks run later on the camera's own schedule.
	 */
	public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		synchronized (this) {
			if (_camera != null) {
				_camera.takePicture(shutter, raw, jpeg);
			}
		}
	}

}
