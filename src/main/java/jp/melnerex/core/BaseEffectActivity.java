/*
 * Couples a MeshAnimationView's lifecycle to the activity: the view is paused in onPause, resumed
 * in onResume and destroyed in onDestroy, each only after setEffectViews has stored it. The
 * EffectMotionView is kept for subclasses and has the mesh view registered on it.
 */
package jp.melnerex.core;

import jp.melnerex.meshanimation.MeshAnimationView;
import jp.melnerex.motioneffect.EffectMotionView;

/**
 * Effectをかけるアクティビティの基本クラスです.
 */
public abstract class BaseEffectActivity extends BaseActivity {

  /**
   * MeshAnimationView
   */
  private MeshAnimationView _meshAnimationView = null;
  
  /**
   * EffectMotionView
   */
  private EffectMotionView _effectMotionView = null;
  
  /**
   * EffectMotionView、MeshAnimationViewをセットします.
   */
  protected void setEffectViews(EffectMotionView effectMotionView, MeshAnimationView meshAnimationView) {
    // Both views must be non-null, since the mesh view is sized and registered straight away.
    _effectMotionView = effectMotionView;
    _meshAnimationView = meshAnimationView;
    
    // MeshAnimationViewのsceneサイズ設定(テクスチャサイズ)
    _meshAnimationView.setSceneSize(960.f, 1280.f);
    
    // MeshAnimationViewの登録
    _effectMotionView.setMeshAnimationView(meshAnimationView);
  }
  
  /**
   * EffectMotionViewの取得
   */
  protected EffectMotionView getEffectMotionView() {
    return _effectMotionView;
  }
  
  /**
   * MeshAnimationViewの取得
   */
  protected MeshAnimationView getMeshAnimationView() {
    return _meshAnimationView;
  }
  
  /**
   * Activities that never call setEffectViews skip the mesh calls in these callbacks, so the base
   * class also works without effect views.
   */
  @Override
  protected void onPause() {
    super.onPause();
    
    // GLSurfaceViewをポーズさせる
    if (_meshAnimationView != null) {
      _meshAnimationView.pause();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    
    // GLSurfaceViewをリジュームさせる
    if (_meshAnimationView != null) {
      _meshAnimationView.resume();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    // OpenGLES描画スレッド終了
    if (_meshAnimationView != null) {
      _meshAnimationView.destroy();
    }
  }

}
