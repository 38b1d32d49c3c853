package app.anim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class Glyph {
	
	public int resourceId;
	public byte[] pixels;
	public int textureId;
	public int nodeIndex;
	public int width;
	public int height;
	public int textureWidth;
	public int textureHeight;
	
	public Bitmap bitmap;
	
	public Glyph(){
		
	
	}
	
	/**
	 * 텍스트 문자열을 Bitmap 이미지로 렌더링
	 * @param t 문자열, p 설정
	 */
	public Glyph(String t, Paint p) {
		// 1. 텍스트 크기 계산
		width = (int) p.measureText(t);
		// Text is drawn with its baseline at -ascent, so the tallest glyph top touches row 0.
		height = (int) (p.descent() - p.ascent());
		// 2. 2의 거듭제곱 크기로 변환
		textureWidth = nextPowerOfTwo(width);
		textureHeight = nextPowerOfTwo(height);
		// 3. 기존 비트맵 해제
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		// 4. 새 비트맵 생성
		bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
		// 5. Canvas에 텍스트 렌더링
		new Canvas(bitmap).drawText(t, 0, (int) -p.ascent(), p);
	}
	
	/**
	 * 기존 Bitmap을 Glyph로 변환
	 */
	public void loadBitmap(Bitmap b) {
		// 1. 원본 크기 저장
		width = b.getWidth();
		height = b.getHeight();
		// 2. 2의 거듭제곱 크기 계산
		textureWidth = nextPowerOfTwo(width);
		textureHeight = nextPowerOfTwo(height);
		// 3. 기존 비트맵 해제
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		// 4. 새 비트맵 생성
		bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
		// 5. 원본 비트맵 복사
		new Canvas(bitmap).drawBitmap(b, 0, 0, null);
	}
	
	/**
	 * 다음 2의 거듭제곱 값 계산 (16 이상, 최대 2048)
	 */
	public int nextPowerOfTwo(int n) {
		int i;
		// Starts at 16 and stops at 2048 even when n is larger. Example: 100 gives 128, 5 gives
		// 16.
		for (i = 16; i < n && i < 2048; i *= 2);
		return i;
	}
	
	/**
	 * 리소스 해제
	 */
	public void release() {
		if (bitmap != null)
			bitmap.recycle();
		bitmap = null;
		// Only clears the id; the caller deletes the GL texture first, as cacheGlyph does.
		textureId = 0;
		resourceId = 0;
		pixels = null;
	}
}
