/*
 * Decides whether an effect type's resources are present, either by the effect's own local check
 * or by a top-level assets entry matching its dir name.
 */
package jp.melnerex.core;

import android.content.Context;

import java.io.IOException;

import jp.melnerex.effect.HappinessEffect;

public class EffectResource {
	private Context _context;
	//HappinessEffectのdirNameとassets内のディレクトリが一致していればいい為
	private String[] _assetLists = null;
	
	public EffectResource(final Context context){
		_context = context;
		//assets内の状況を取得
		try {
			_assetLists = context.getAssets().list("");
		} catch (IOException e) {
			// On failure the list stays null, so only the local check can give true.
			Debug.error(e);
		}
	}
	
	public boolean isResource(final int effectType){
		// effectType未設定時はtrueを返す
		if(effectType == -1) return true;
		
		boolean isResource = false;

		HappinessEffect effect = EffectType.getHappinessEffect(_context, effectType);
		
		// Type with no effect counts as missing.
		if(effect != null){
			isResource = effect.isLocalResource();
			if(isResource){
				return isResource;
			}
			if(_assetLists != null){
				boolean bFlag = false;
				final String dirName = effect.getDirName();
				for(final String str : _assetLists){
					if(dirName.equals(str)){
						bFlag = true;
						break;
					}
				}
				isResource = bFlag;
			}
		}
		return isResource;
	}
}
