/*
 * Base class for camera effects: it plays sound and background music, loads effect resources and
 * turns them into textures, and gives subclasses hooks to override. Short sounds go through a
 * SoundPool that tracks its last 10 stream ids in a ring. One MediaPlayer plays music from an app
 * resource id, and a second one plays a named file from the effect directory. Every resource path
 * is getDirName() plus a file name. The constructor decides once whether these paths resolve
 * against the download directory or the app assets. onResume and onDestroy restart and release the
 * sound players, and TimelineReader reads its files back through onReadFile.
 */
package jp.melnerex.effect;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.view.MotionEvent;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.core.Bugreport;
import jp.melnerex.core.CameraActivity;
import jp.melnerex.core.Debug;
import jp.melnerex.core.DownloadTask;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.PrefActivity;
import jp.melnerex.core.Util;
import jp.melnerex.gl.GLView;
import jp.melnerex.gl.Texture;
import jp.melnerex.gl.atlas.TextureAtlas;
import jp.melnerex.meshanimation.MeshObject;
import jp.melnerex.meshanimation.TimelineReader;

/*
 * 花咲かせカメラのエフェクト共通クラス、全エフェクトは本クラスを継承
 */
public abstract class HappinessEffect implements TimelineReader.OnFileReaderListener {

    protected Context getContext() {
        return _context;
    }

    // エフェクトのバージョン
    private int _effectVersion = -1;
    public int getVersion() {
        return _effectVersion;
    }
    public void setVersion(int version) {
        _effectVersion = version;
    }

    // --------------------------------------------------------
    // ポスター用ビューマトリクス
    // --------------------------------------------------------
    private float[] _matrix = null;

    /*
     * ポスター用ビューマトリクスのコピーを保持する
     */
    public void setPosterMatrix(float[] matrix) {
        // A null argument leaves any earlier copy in place; copying means later changes to the
        // caller's array do not reach the stored matrix.
        if (matrix != null) {
            _matrix = new float[matrix.length];
            System.arraycopy(matrix, 0, _matrix, 0, matrix.length);
        }
    }

    /**
     * Returns the stored copy itself, so a caller that writes into it changes the matrix this
     * effect holds.
     */
    public float[] getPosterMatrix() {
        return _matrix;
    }

    /**
     * ダウンロード済みのリソースを利用するとき true
     * 
     * @return 初期値 false
     */
    public boolean isLocalResource() {
        // Fixed in the constructor by isResourceLocaled and never updated afterwards.
        return _isLocal;
    }

    private Context _context;
    private boolean _isLocal = false;
    private final float _density;

    public HappinessEffect( Context context ) {
        _context = context;

        // The reader is given this object as its file listener, so its reads go through onReadFile
        // and readFile and use the same local-or-asset path rule.
        _timelineReader = new TimelineReader( this );

        // Allows up to SOUND_MAX_NUM streams at once on the music stream, which matches the size
        // of the _streamIds ring.
        _soundPool = new SoundPool( SOUND_MAX_NUM, AudioManager.STREAM_MUSIC, 0 );

        _soundPool.setOnLoadCompleteListener( new OnLoadCompleteListener() {

            @Override
            public void onLoadComplete( SoundPool soundPool, int sampleId, int status ) {
                Debug.log( "soundpool onLoadComplete" + sampleId + ", " + status );
            }
        } );
        // -1 marks an empty slot so that stopSeAll skips it.
        for ( int i = 0; i < SOUND_MAX_NUM; i++ ) {
            _streamIds[i] = -1;
        }

        // _context must already be set here because isResourceLocaled needs it; it also calls the
        // abstract getDirName while the subclass constructor has not yet run, so getDirName must
        // not rely on subclass instance fields.
        _isLocal = isResourceLocaled();
        _density = context.getResources().getDisplayMetrics().density;
    }

    /*
     * 乱数シード
     */
    private int _seed = 0;

    public void setRandomSeed( int seed ) {
        _seed = seed;
    }

    protected int getRandomSeed() {
        return _seed;
    }

    /*
     * テキスト
     */
    private String _text = "";
    
    
    /*
	 * 追加機能
	 * テキスト以外の変数をエフェクトより取得
	 */
	public String getEffectExValue() {
	    // Returns null by default.
	    return null;
	}
	
	/*
	 * エフェクトへ変数をセット
	 */
	public void setEffectExValue(int effectType, String value) {
	}

	/**
	 * Stores the value as given, null included, in place of the initial empty string.
	 */
	public void setText( String text ) {
		_text = text;
    }

    public String getText() {
        return _text;
    }

    // --------------------------------------------------------
    // サウンド
    // --------------------------------------------------------
    private static final int SOUND_MAX_NUM = 10;

    private SoundPool _soundPool = null;
    /**
     * Last sample id from setSoundSe, which the no-argument playSoundSe plays; -1 until then, or
     * after a failed asset load.
     */
    private int _soundId = -1;
    /**
     * Ring of stream ids returned by play; _index is the next slot to overwrite.
     */
    private int[] _streamIds = new int[SOUND_MAX_NUM];
    private int _index = 0;

    private MediaPlayer _mediaPlayer = null;
    private MediaPlayer _mediaPlayer2 = null;

    private boolean _soundMute = false;

    /**
     * Kept after stopBgm(true) so that onResume can restart the same looping track.
     */
    private int _playingBgmId = -1;

    private boolean _playingBgm = false;

    private boolean _playingBgmLoop = false;

    /**
     * Passed to OnSoundBgmCompletion(String) when the second player finishes.
     */
    private String _playingBgm2Filename = null;

    /**
     * True only when pauseSoundBgm2 paused a player that was playing, so resumeSoundBgm2 never
     * starts a track that was only prepared.
     */
    private boolean _bgm2Paused = false;

    public void playSoundBgm( final int soundId ) {
        playSoundBgm( soundId, true );
    }

    public void playSoundBgm( final int soundId, final boolean loop ) {
        // Any current BGM is stopped even when the preference or mute then prevents new playback.
        stopBgm();

        if ( PrefActivity.isSoundAuto( getContext() ) && !_soundMute ) {
            _mediaPlayer = MediaPlayer.create( getContext(), soundId );
            _mediaPlayer.setLooping( loop );

            // MediaPlayer does not report completion while looping, so this callback only runs for
            // tracks played with loop false.
            OnCompletionListener completionListener = new OnCompletionListener() {
                public void onCompletion( MediaPlayer mp ) {
                    OnSoundBgmCompletion( soundId );
                }
            };
            _mediaPlayer.seekTo( 0 );
            _mediaPlayer.start();
            _mediaPlayer.setOnCompletionListener( completionListener );
            // Remembered for onResume, which restarts the track only if it was looping.
            _playingBgmId = soundId;
            _playingBgmLoop = loop;
            _playingBgm = true;
        }
    }

    private void releaseSoundBgm2() {
        if ( _mediaPlayer2 != null ) {
            // The listener is removed before release so that no completion callback reaches a
            // released player.
            _mediaPlayer2.setOnCompletionListener( null );
            _mediaPlayer2.release();
            _mediaPlayer2 = null;
            _playingBgm2Filename = null;
            _bgm2Paused = false;
        }
    }

    /**
     * Only prepares the player; playSoundBgm2 starts it. This path does not check the sound
     * preference or the mute flag.
     */
    public void readySoundBgm2( final String fileName, boolean loop ) {
        releaseSoundBgm2();

        // Example: dir "effect/x" and "bgm.mp3" give "effect/x/bgm.mp3"; for downloaded resources
        // the download directory path is put in front.
        String filepath = getDirName() + File.separator + fileName;

        try {
            _mediaPlayer2 = new MediaPlayer();
            _playingBgm2Filename = fileName;
            if ( isLocalResource() ) {
                filepath = DownloadTask.getDownloadDirPath( _context ) + filepath;
                _mediaPlayer2.setDataSource( filepath );
            } else {
                // Assets are opened through a descriptor with a start offset and length; the
                // descriptor may be closed once setDataSource has taken it.
                AssetFileDescriptor fd = getContext().getAssets().openFd( filepath );
                long offset = fd.getStartOffset();
                long length = fd.getLength();
                _mediaPlayer2.setDataSource( fd.getFileDescriptor(), offset, length );
                fd.close();
            }
            _mediaPlayer2.prepare();
        } catch ( Exception e ) {
            Debug.error( e );
            // On any failure the player is released, so _mediaPlayer2 becomes null and
            // playSoundBgm2 does nothing.
            releaseSoundBgm2();
        }
    }

    /**
     * Always rewinds to the start, so calling this again restarts the track rather than resuming
     * it.
     */
    public void playSoundBgm2() {

        if ( _mediaPlayer2 != null ) {
            OnCompletionListener completionListener = new OnCompletionListener() {
                public void onCompletion( MediaPlayer mp ) {
                    OnSoundBgmCompletion( _playingBgm2Filename );
                }
            };
            _mediaPlayer2.seekTo( 0 );
            _mediaPlayer2.start();
            _bgm2Paused = false;
            _mediaPlayer2.setOnCompletionListener( completionListener );
        }
    }

    private void pauseSoundBgm2() {
        // Does nothing if the track is not playing, so _bgm2Paused is only set by a real pause.
        if ( _mediaPlayer2 != null && _mediaPlayer2.isPlaying() ) {
            _mediaPlayer2.pause();
            _bgm2Paused = true;
        }
    }

    private void resumeSoundBgm2() {
        if ( _mediaPlayer2 != null && _bgm2Paused ) {
            _mediaPlayer2.start();
            _bgm2Paused = false;
        }
    }

    /**
     * Hook with no body, called when a non-looping resource BGM finishes.
     */
    protected void OnSoundBgmCompletion( int soundId ) {
    }

    protected void OnSoundBgmCompletion( String fileName ) {
    }

    public void stopBgm() {
        stopBgm( false );
    }

    /**
     * force true keeps _playingBgmId so that onResume can restart the track; without force the id
     * is cleared and nothing restarts. In both cases the file BGM is only paused, not released.
     */
    public void stopBgm( boolean force ) {
        if ( _mediaPlayer != null ) {
            _mediaPlayer.stop();
            _mediaPlayer.setOnCompletionListener( null );
            _mediaPlayer.release();
            _mediaPlayer = null;
            _playingBgm = false;
            if ( !force ) {
                _playingBgmId = -1;
            }
        }
        // Runs even when no resource BGM exists.
        pauseSoundBgm2();
    }

    public void stopSeAll() {
        // Stops each recorded stream and clears its slot; only the last SOUND_MAX_NUM stream ids
        // are known here.
        for ( int i = 0; i < SOUND_MAX_NUM; i++ ) {
            if ( _streamIds[i] != -1 ) {
                _soundPool.stop( _streamIds[i] );
                _streamIds[i] = -1;
            }
        }
    }

    /*
     * サウンドのセット 保持できるIDは一つだけ
     */
    public int setSoundSe( int resource ) {
        // SoundPool loads in the background, so a play made right after this can fail before the
        // load-complete callback has run.
        _soundId = _soundPool.load( getContext(), resource, 1 );
        Debug.log( "set sound se " + _soundId );
        return _soundId;
    }

    /**
     * Returns -1 when the asset cannot be opened; _soundId is overwritten with that value as well.
     */
    public int setSoundSe( String fileName ) {
        String filepath = getDirName() + File.separator + fileName;

        int soundId = -1;

        if ( isLocalResource() ) {
            filepath = DownloadTask.getDownloadDirPath( _context ) + filepath;
            soundId = _soundPool.load( filepath, 1 );
        } else {
            try {
                AssetManager as = getContext().getAssets();
                AssetFileDescriptor asFd = as.openFd( filepath );
                soundId = _soundPool.load( asFd, 1 );
                asFd.close();
            } catch ( IOException e ) {
                Debug.error( e );
            }
        }

        _soundId = soundId;
        Debug.log( "set sound se " + _soundId );

        return soundId;
    }

    public void playSoundSe() {
        playSoundSe( _soundId );
    }

    public void playSoundSe( int soundId, boolean loop ) {
        playSoundSe( soundId, loop, 1.0f );
    }

    public void setSoundMute( boolean flag ) {
        Debug.log( "HappinessEffect: setSoundMute = " + flag );
        _soundMute = flag;
    }

    public void playSoundSe( int soundId, boolean loop, float leftVolume ) {
        if ( PrefActivity.isSoundAuto( getContext() ) && !_soundMute ) {
            if ( _soundPool != null ) {
                // leftVolume is used for both channels; a loop value of -1 repeats forever and 0
                // plays once.
                _streamIds[_index] = _soundPool.play( soundId, leftVolume, leftVolume, 1, ( loop )
                        ? -1
                        : 0, 1.0f );
                Debug.log( "play sound se " + soundId + ", stream = " + _streamIds[_index] );
                _index++;
                // Wraps the ring. Example: with _index at 9, it becomes 10, which is greater than
                // 9, so it resets to 0 and the next play overwrites slot 0.
                if ( _index > SOUND_MAX_NUM - 1 ) {
                    _index = 0;
                }
            }
        }
    }

    public void playSoundSe( int soundId ) {
        playSoundSe( soundId, false );
    }

    /*
     * 再開時のサウンドの再生再開
     */
    public void onResume() {
        Debug.log( "HappinessEffect class onResume " + _playingBgmId + ", " + _playingBgm );
        // Restarts only a looping track that stopBgm(true) stopped: the id is still kept and
        // _playingBgm is false. The one-argument playSoundBgm loops again.
        if ( _playingBgmId != -1 && !_playingBgm && _playingBgmLoop ) {
            playSoundBgm( _playingBgmId );
        }
        resumeSoundBgm2();
    }

    /*
     * サウンド、エンジンの停止
     */
    public void onDestroy() {
        Debug.log( "HappinessEffect: onDestroy" );

        // The file BGM is released first, so the pauseSoundBgm2 call inside stopBgm finds no
        // player.
        releaseSoundBgm2();

        stopBgm( true );
        // Streams are stopped while the pool still exists; after release the null pool makes
        // playSoundSe a no-op.
        stopSeAll();

        if ( _soundPool != null ) {
            _soundPool.release();
            _soundPool = null;
        }
    }

    /**
     * リソースのあるディレクトリ名
     */
    public abstract String getDirName();

    // --------------------------------------------------------------
    // ----------------------- リソースの読み込み -----------------------
    // -------------------------------------------------------------

    /**
     * リソースの読み込みを行うのはここで行う GL関連のインスタンスを生成はここで行う
     * 
     * @param gl OpenGLES10の参照
     */
    public abstract void onLoadTexture( GL10 gl );

    /**
     * リサイズ後にここから起動される GL関連のリソース初期化はここで行う
     * 
     * @param gl OpenGLES10の参照
     */
    public abstract void onDrawGL( GL10 gl );

    /**
     * 描画状態のフラグを受け取る描画
     */
    public void onDrawGL( GL10 gl, boolean happinessFlag, int modifyMode ) {
    }

    /**
     * エフェクト表示時に各データの初期化後に起動される タイムラインにデータを登録するのはここで行う
     * 
     * @param data 各データ
     */
    public abstract void onEffectData( EffectData data );

    /**
     * エフェクトのリセットは基本的にすべてのデータを初期化する
     */
    public abstract void onEffectReset();

    public abstract void onUpdate();

    /**
     * 動きの停止フラグなどを利用ときonUpdateのオーバーライドを行う
     * 
     * @param stop false:動いている状態 true:停止状態
     */
    public void onUpdate( boolean stop ) {

    }

    /**
     * 画像の写真への適用を行う
     * 
     * @param path1 適用決定の写真のパス ビットマップ等をする時に利用
     * @param path2 最終的なテクスチャに保存する場合のパス pngのみ
     */
    public void onFilter( String path1, String path2 ) throws Exception {
        // Index 0 holds the source paths and index 1 holds cache copies, or null when resources
        // are downloaded or there are no file names.
        String[][] filterAry = getFilterFilePaths();
        try {
            if ( filterAry[1] != null ) {
                // Asset files are copied to temporary PNG files so onFilterMethod gets plain file
                // paths in both cases; with no file names it gets a null array.
                copy2Cache( getContext(), filterAry[0], filterAry[1] );
            }
            onFilterMethod( path1, path2, filterAry[1] == null ? filterAry[0] : filterAry[1] );
            if ( filterAry[1] != null && filterAry[1].length > 0 ) {
                deleteCaches( getContext(), filterAry[1] );
            }
        } catch ( Exception e ) {
            Debug.error( e );
        }
    }

    public void onPreEffect( String noDecorationBitmapPath ) {
    }

    /*
     * デコレーションを行う bitmapのオーバーレイ, RenderScriptを利用したエフェクト等を行う
     */
    public void onFilterMethod( String path1, String path2, String... decorationPaths ) {

    }

    public String[] getFilterFileNames() {
        return null;
    }

    /**
     * デコレーション用のファイルのパスと適用後のキャッシュ格納パスを取得する
     * 
     * @return 0 : 読み込み時のサブディレクトリを含むパス 1 : 保存先のパス
     */
    protected String[][] getFilterFilePaths() {
        // The array from getFilterFileNames is rewritten in place with the prefixed paths.
        String[] array = getFilterFileNames();
        String[] copy = null;
        if ( array != null ) {
            int size = array.length;
            copy = new String[size];

            for ( int i = 0; i < size; i++ ) {
                // Example: "a.png" in "effect/x" becomes "effect/x/a.png", with cache copy tempDir
                // plus "deco0.png"; for downloaded resources it becomes downloadDir plus
                // "effect/x/a.png" and no copies are made.
                array[i] = getDirName() + File.separator + array[i];
                copy[i] = CameraActivity.getTempDirPath( getContext() ) + "deco" + i + ".png";
            }

            if ( isLocalResource() ) {
                String downloadDir = DownloadTask.getDownloadDirPath( getContext() );
                for ( int i = 0; i < size; i++ ) {
                    array[i] = downloadDir + array[i];
                }
                copy = null;
            }
        }

        return new String[][] { array, copy };
    }

    public void onEffectOff() {
    }

    public void onEffectPause() {
        // By default, pausing behaves the same as switching the effect off.
        onEffectOff();
    }

    public void onEffectResume() {
    }

    // -----------------------------------------------------------------------
    // 画像シーケンス
    // -----------------------------------------------------------------------

    /**
     * 同フォルダの連番画像の読み込み
     * 
     * @param frameAnime 画像用の格納変数
     * @param gl GL変数
     * @param dirname リソースからの画像ファイル格納パス "/" 込み. Ex) "effect/ロボ/anime/"
     * @param filenames ファイル名の配列. Ex) "ani_0_0.png", "ani_0_1.png", "ani_0_2.png"
     * @param distance 1フレームの保持時間
     */
    protected void createFrameAnime( FrameAnimeTexture frameAnime, GL10 gl, String dirname,
            String[] filenames, int distance, boolean isLocal ) {
        // Uses a sample size of 1.
        createFrameAnime( frameAnime, gl, dirname, filenames, distance, 1, isLocal );
    }

    /**
     * 同フォルダの連番画像の読み込み
     * 
     * @param frameAnime 画像用の格納変数
     * @param gl GL変数
     * @param dirname リソースからの画像ファイル格納パス "/" 込み. Ex) "effect/ロボ/anime/"
     * @param filenames ファイル名の配列. Ex) "ani_0_0.png", "ani_0_1.png", "ani_0_2.png"
     * @param distance 1フレームの保持時間
     */
    protected void createFrameAnime( FrameAnimeTexture frameAnime, GL10 gl, String dirname,
            String[] filenames, int distance, int sampleSize, boolean isLocal ) {
        try {
            // Each image is decoded, uploaded as a Texture and recycled in turn; an exception
            // stops the loop and keeps the frames already added.
            int length = filenames.length;

            for ( int i = 0; i < length; i++ ) {
                Bitmap bitmap = null;
                if ( isLocal ) {
                    // For downloaded resources, dirname is relative to the download directory.
                    String downloadPath = DownloadTask.getDownloadDirPath( _context );
                    bitmap = Util.decordBitmapFromLocal( getContext(), downloadPath + dirname,
                            filenames[i], sampleSize );
                } else {
                    bitmap = Util.decordBitmapFromAsset( getContext(), dirname, filenames[i],
                            sampleSize );
                }
                Texture texture = new Texture( gl, bitmap, sampleSize, false );
                frameAnime.addFrame( texture, distance );
                bitmap.recycle();
            }
        } catch ( Exception e ) {
            Debug.error( e );
        }
    }

    /*
     * textureAtlasのフレームアニメの読み込み
     */
    protected void addFrameAnimeFromTextureAtlas( FrameAnimeTexture texture, GL10 gl,
            String dirname, String filename, int distance, boolean isLocal ) {
        // Passes a sample size of 0 and leaves premultiplied alpha in place.
        addFrameAnimeFromTextureAtlas( texture, gl, dirname, filename, distance, 0, isLocal, false );
    }

    protected void addFrameAnimeFromTextureAtlas( FrameAnimeTexture texture, GL10 gl,
            String dirname, String filename, int distance, int sampleSize, boolean isLocal ) {
        addFrameAnimeFromTextureAtlas( texture, gl, dirname, filename, distance, sampleSize,
                isLocal, false );
    }

    protected void addFrameAnimeFromTextureAtlas( FrameAnimeTexture texture, GL10 gl,
            String dirname, String filename, int distance, int sampleSize, boolean isLocal,
            boolean noPremultipliedAlpha ) {
        try {
            String path = dirname + File.separator + filename;
            if ( isLocal ) {
                String downloadPath = DownloadTask.getDownloadDirPath( _context );
                path = downloadPath + path;
            }
            // isLocal is passed on as 1 or 0; every region in the atlas becomes one frame of the
            // given duration, in atlas order.
            TextureAtlas tls = TextureAtlas.createTextureAtlas( getContext(), gl, path, sampleSize,
                    isLocal ? 1 : 0, noPremultipliedAlpha );

            int length = tls.length();
            for ( int i = 0; i < length; i++ ) {
                texture.addFrame( tls.get( i ), distance );
            }
        } catch ( Exception e ) {
            Debug.error( e );
            // Unlike createFrameAnime, a failure here also shows a dialog with the stack trace.
            Debug.showDialog( getContext(), Bugreport.getStackTrace( e ), null );
        }
    }

    /**
     * リソースに含まれるファイルの読み込み
     * 
     * @param filename ファイル名 sceneNo1/anime1.dat等 'effect/ギターの画像' filepathを入れる必要はない
     * @return バイナリデータ
     */
    protected byte[] readFile( String filename ) throws Exception {
        // Uses the same rule as the other loaders: the path is relative to the effect directory,
        // with the download directory in front for downloaded resources.
        String filepath = getDirName() + File.separator + filename;
        byte[] data = null;
        if ( isLocalResource() ) {
            filepath = DownloadTask.getDownloadDirPath( _context ) + filepath;
            data = Util.readFile2Local( getContext(), filepath );
        } else {
            data = Util.readFile2Assets( getContext(), filepath );
        }
        return data;
    }

    @Override
    public byte[] onReadFile( String filename ) throws Exception {
        // Called by TimelineReader, so timeline data follows the local-or-asset choice.
        return readFile( filename );
    }

    /*
     * キャッシュディレクトリへファイルをコピー
     */
    protected void copy2Cache( Context context, String[] path, String[] cachePath )
            throws Exception {
        // cachePath is indexed by the positions in path, so it needs at least as many entries; any
        // copy failure propagates to onFilter.
        int size = path.length;
        for ( int i = 0; i < size; i++ ) {
            Util.copy2FileFromAssets( context, path[i], cachePath[i] );
        }
    }

    protected void deleteCaches( Context context, String[] path ) {
        int size = path.length;
        for ( int i = 0; i < size; i++ ) {
            // Removes the temporary decoration copies that onFilter created.
            Util.deleteFile( path[i] );
        }
    }

    // -----------------------------------------------------
    // ---------------------- タッチ --------------------------
    // -----------------------------------------------------
    /*
     * タッチイベントの発生 glview で使用
     */
    public boolean onTouchEvent( MotionEvent event, GLView view ) {
        return false;
    }

    public boolean onTouchEvent( MotionEvent event, GLView view, boolean isTouched, int touchId ) {
        return false;
    }

    public boolean isDoNoFaceEffect() {
        return false;
    }

    // --------------------------------------------------------
    // --------------------------------------------------------
    public boolean isDrawBackground() {
        return true;
    }

    public void onSetBackground( String filename ) {
    };

    // -----------------------------------------------

    private boolean isResourceLocaled() {

        // The directory counts as downloaded only if it exists and lists at least one entry; an
        // empty directory falls back to assets.
        String downloadPath = DownloadTask.getDownloadDirPath( _context ) + getDirName();

        if ( !downloadPath.endsWith( File.separator ) ) {
            downloadPath += File.separator;
        }
        boolean isLocal = false;
        File dir = new File( downloadPath );
        if ( dir.exists() ) {
            if ( dir.list().length > 0 ) {
                isLocal = true;
            }
        }

        Debug.log( "resource: " + downloadPath + " " + isLocal );
        return isLocal;
    }

    /**
     * メッシュアニメーションの追加
     * 
     * @param object
     */
    public void addMeshObject( MeshObject object ) {
        // Without a listener, the object is dropped silently.
        if ( _meshAnimationListener != null ) {
            _meshAnimationListener.addMeshObject( object );
        }
    }

    public void clearMeshObject() {
        if ( _meshAnimationListener != null ) {
            _meshAnimationListener.clearMeshObject();
        }
    }

    private TimelineReader _timelineReader = null;

    public TimelineReader getTimelineReader() {
        return _timelineReader;
    }

    /**
     * メッシュアニメーションの追加リスナー
     */
    public static interface MeshAnimationListener {
        public void addMeshObject( MeshObject object );

        public void clearMeshObject();
    }

    private MeshAnimationListener _meshAnimationListener = null;

    /**
     * A null argument turns addMeshObject and clearMeshObject into no-ops.
     */
    public void setMeshAnimationListener( MeshAnimationListener listener ) {
        _meshAnimationListener = listener;
    }

    /*
     * メッシュアニメーションの座標指定
     */
    public void setMeshAnimationArea( int id, RectF rect, float ox, float oy, float rotate ) {
    }

    /**
     * Display density, read once in the constructor.
     */
    protected float getDensity() {
        return _density;
    }

    // -------------------------------------------------
    // SendMessage
    // -------------------------------------------------

    /**
     * SendMessage処理
     */
    public void onSendMessage( Map<String, String> flags ) {

    }

    /**
     * デフィエフェクトに対するメッセージキー
     */
    public static final String SEND_MESSAGE_KEY_DUFFY_EFFECT = "duffyeffect";

}
