// Native library "melnerex": the image routines behind core/ImageFilter and the texture upload
// behind gl/TextureManager. Every ImageFilter native reads srcPath (and the effect's own images)
// with OpenCV and writes dstPath, as JPEG or PNG by its extension.

#include <jni.h>
#include <GL/gl.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/imgcodecs.hpp>
#include <algorithm>
#include <stdexcept>
#include <string>
#include <vector>

namespace {

// Blend modes; nativeBlend takes them as its mode argument.
enum { NORMAL = 0, MULTIPLY = 1, SCREEN = 2, OVERLAY = 3, SOFT_LIGHT = 4 };

// Image index of a step that means "the picture so far, blurred" instead of a file.
const int BLURRED = -2;

// One layer of an effect: the image at paths[img] goes over the picture through paths[mask]
// (white shows the layer) in the given mode. Without a mask (-1) the image's own alpha is used.
struct Step {
	int img;
	int mask;
	int mode;
};

std::string str(JNIEnv* env, jstring s)
{
	const char* c = env->GetStringUTFChars(s, nullptr);
	std::string r(c);
	env->ReleaseStringUTFChars(s, c);
	return r;
}

// Camera files carry EXIF orientation; rotateResize does the turning, so it is ignored here.
cv::Mat read(const std::string& path, int flags)
{
	cv::Mat m = cv::imread(path, flags | cv::IMREAD_IGNORE_ORIENTATION);
	if (m.empty()) throw std::runtime_error("cannot read " + path);
	return m;
}

void write(const std::string& path, const cv::Mat& m)
{
	if (!cv::imwrite(path, m)) throw std::runtime_error("cannot write " + path);
}

cv::Mat toFloat(const cv::Mat& m)
{
	cv::Mat f;
	m.convertTo(f, CV_32F, 1.0 / 255);
	return f;
}

// Colour image resized to size as 3 float channels; its alpha (or all ones) goes to alpha.
cv::Mat readLayer(const std::string& path, cv::Size size, cv::Mat& alpha)
{
	cv::Mat m = read(path, cv::IMREAD_UNCHANGED);
	cv::resize(m, m, size, 0, 0, cv::INTER_AREA);
	if (m.channels() == 4) {
		cv::extractChannel(m, alpha, 3);
		alpha = toFloat(alpha);
		cv::cvtColor(m, m, cv::COLOR_BGRA2BGR);
	} else {
		alpha = cv::Mat::ones(size, CV_32F);
		if (m.channels() == 1) cv::cvtColor(m, m, cv::COLOR_GRAY2BGR);
	}
	return toFloat(m);
}

cv::Mat readMask(const std::string& path, cv::Size size)
{
	cv::Mat m = read(path, cv::IMREAD_GRAYSCALE);
	cv::resize(m, m, size, 0, 0, cv::INTER_AREA);
	return toFloat(m);
}

// base and top are float BGR in 0..1.
cv::Mat blendMode(const cv::Mat& base, const cv::Mat& top, int mode)
{
	cv::Mat one(base.size(), base.type(), cv::Scalar::all(1)), r;
	switch (mode) {
	case MULTIPLY:
		return base.mul(top);
	case SCREEN:
		return one - (one - base).mul(one - top);
	case OVERLAY: {
		r = one - 2 * (one - base).mul(one - top);
		cv::Mat low = 2 * base.mul(top);
		low.copyTo(r, base < 0.5);
		return r;
	}
	case SOFT_LIGHT:
		return (one - 2 * top).mul(base.mul(base)) + 2 * top.mul(base);
	default:
		return top;
	}
}

void layer(cv::Mat& base, const cv::Mat& top, const cv::Mat& alpha, int mode)
{
	cv::Mat a3;
	cv::cvtColor(alpha, a3, cv::COLOR_GRAY2BGR);
	base += (blendMode(base, top, mode) - base).mul(a3);
}

// Turns a C++ failure into a RuntimeException for the Java caller.
template <typename F> void guard(JNIEnv* env, F f)
{
	try {
		f();
	} catch (const std::exception& e) {
		env->ThrowNew(env->FindClass("java/lang/RuntimeException"), e.what());
	}
}

// Reads the photo, lays the steps over it (mirrored first when mirror is set), writes dst.
void effect(JNIEnv* env, jstring src, jstring dst, std::vector<jstring> args, std::vector<Step> steps, bool mirror = false)
{
	guard(env, [&] {
		std::vector<std::string> paths;
		for (jstring s : args) paths.push_back(str(env, s));
		cv::Mat base = toFloat(read(str(env, src), cv::IMREAD_COLOR));
		if (mirror) cv::flip(base, base, 1);
		for (const Step& s : steps) {
			cv::Mat top, alpha;
			if (s.img == BLURRED) {
				int k = (base.cols / 60) | 1;
				cv::GaussianBlur(base, top, cv::Size(k, k), 0);
			} else {
				top = readLayer(paths[s.img], base.size(), alpha);
			}
			if (s.mask >= 0) alpha = readMask(paths[s.mask], base.size());
			layer(base, top, alpha, s.mode);
		}
		cv::Mat out;
		base.convertTo(out, CV_8U, 255);
		write(str(env, dst), out);
	});
}

// Uploads width x height ARGB colours (as Android's int colours) as RGBA bytes to the bound
// GL_TEXTURE_2D, un-premultiplying them first when they are premultiplied.
void upload(const jint* argb, int width, int height, bool premultiplied)
{
	std::vector<unsigned char> p((size_t)width * height * 4);
	for (size_t i = 0; i < p.size() / 4; i++) {
		unsigned int c = argb[i], a = c >> 24;
		for (int k = 0; k < 3; k++) {
			unsigned int v = (c >> (16 - 8 * k)) & 255;
			if (premultiplied && a != 0 && a != 255) v = std::min(255u, (v * 255 + a / 2) / a);
			p[i * 4 + k] = v;
		}
		p[i * 4 + 3] = a;
	}
	glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, p.data());
}

} // namespace

// IF(name) opens the definition of ImageFilter.name up to its srcPath and dstPath parameters; the
// rest of the parameter list follows it.
#define IF(name) extern "C" JNIEXPORT void JNICALL Java_jp_melnerex_core_ImageFilter_##name(JNIEnv* env, jclass, jstring src, jstring dst
typedef jstring S;

// rotateType counts clockwise quarter turns (EXIF ROTATE_90 is 1); then resized to width x height.
IF(nativeRotateResize), jint rotateType, jint width, jint height)
{
	guard(env, [&] {
		cv::Mat m = read(str(env, src), cv::IMREAD_COLOR);
		if (rotateType == 1) cv::rotate(m, m, cv::ROTATE_90_CLOCKWISE);
		if (rotateType == 2) cv::rotate(m, m, cv::ROTATE_180);
		if (rotateType == 3) cv::rotate(m, m, cv::ROTATE_90_COUNTERCLOCKWISE);
		cv::resize(m, m, cv::Size(width, height), 0, 0, cv::INTER_AREA);
		write(str(env, dst), m);
	});
}

// The caller (TrimActivity) gives the picture's rect (x, y, w, h) relative to the crop frame's
// top-left, in frame units, and the frame's size in pixels as dstW x dstH: the output is the frame,
// i.e. the picture scaled to w x h and placed at (x, y) on a dstW x dstH canvas, cut to the canvas.
IF(nativeTrimming), jfloat x, jfloat y, jfloat w, jfloat h, jfloat dstW, jfloat dstH)
{
	guard(env, [&] {
		cv::Mat m = read(str(env, src), cv::IMREAD_COLOR);
		cv::resize(m, m, cv::Size(cvRound(w), cvRound(h)), 0, 0, cv::INTER_AREA);
		cv::Mat out = cv::Mat::zeros(cvRound(dstH), cvRound(dstW), m.type());
		cv::Rect place(cvRound(x), cvRound(y), m.cols, m.rows);
		cv::Rect r = place & cv::Rect(0, 0, out.cols, out.rows);
		if (!r.empty()) m(r - place.tl()).copyTo(out(r));
		write(str(env, dst), out);
	});
}

IF(nativeGrayscale))
{
	guard(env, [&] {
		cv::Mat m;
		cv::cvtColor(read(str(env, src), cv::IMREAD_COLOR), m, cv::COLOR_BGR2GRAY);
		write(str(env, dst), m);
	});
}

// Box blur of size x size pixels.
IF(nativeBlur), jint size)
{
	guard(env, [&] {
		cv::Mat m = read(str(env, src), cv::IMREAD_COLOR);
		cv::blur(m, m, cv::Size(size, size));
		write(str(env, dst), m);
	});
}

// The overlay goes over the photo through the mask in mode (NORMAL, MULTIPLY, SCREEN, OVERLAY,
// SOFT_LIGHT = 0..4). Note the argument order: dstPath is third.
extern "C" JNIEXPORT void JNICALL Java_jp_melnerex_core_ImageFilter_nativeBlend(JNIEnv* env, jclass, S src, S overlay, S dst, S mask, jint mode)
{
	effect(env, src, dst, {overlay, mask}, {{0, 1, mode}});
}

// Colour layers (clr, "mat") tint the photo; decorations (sc, "deco") go over it as they are;
// a lone region mask (msk01) darkens the photo where it is dark (vignette).

IF(nativeN01Electrical), S mat1, S mat1Mask, S mat2, S mat2Mask, S deco1, S deco1Mask, S deco2, S deco2Mask)
{
	effect(env, src, dst, {mat1, mat1Mask, mat2, mat2Mask, deco1, deco1Mask, deco2, deco2Mask},
		{{0, 1, MULTIPLY}, {2, 3, SCREEN}, {4, 5, NORMAL}, {6, 7, NORMAL}});
}

// deco1 is a JPEG (no alpha): light on black, screened over the picture.
IF(nativeN02SpaceMountain), S mat1, S mat2, S mat3, S mat4, S deco1, S deco2, S deco2Mask)
{
	effect(env, src, dst, {mat1, mat2, mat3, mat4, deco1, deco2, deco2Mask},
		{{0, -1, MULTIPLY}, {1, -1, OVERLAY}, {2, -1, SOFT_LIGHT}, {3, -1, SCREEN}, {4, -1, SCREEN}, {5, 6, NORMAL}});
}

IF(nativeN03AlicesTeaParty), S deco1, S deco1Mask)
{
	effect(env, src, dst, {deco1, deco1Mask}, {{0, 1, NORMAL}});
}

IF(nativeN04SplashMaountain), S mask, S deco1, S deco1Mask, S deco2, S deco2Mask)
{
	effect(env, src, dst, {mask, deco1, deco1Mask, deco2, deco2Mask},
		{{0, -1, MULTIPLY}, {1, 2, NORMAL}, {3, 4, NORMAL}});
}

// The caller passes sc01, sc01_mask, sc02: a masked decoration, then a light layer screened on.
IF(nativeN05CrystalSkull), S deco1, S deco2, S deco2Mask)
{
	effect(env, src, dst, {deco1, deco2, deco2Mask}, {{0, 1, NORMAL}, {2, -1, SCREEN}});
}

IF(nativeN06ArielsPlayground), S d1, S m1, S d2, S m2, S d3, S m3, S d4, S m4, S d5, S m5)
{
	effect(env, src, dst, {d1, m1, d2, m2, d3, m3, d4, m4, d5, m5},
		{{0, 1, NORMAL}, {2, 3, NORMAL}, {4, 5, NORMAL}, {6, 7, NORMAL}, {8, 9, NORMAL}});
}

// clr01 + mask, clr02, clr03 + mask
IF(nativeN07), S i1, S i2, S i3, S i4, S i5)
{
	effect(env, src, dst, {i1, i2, i3, i4, i5}, {{0, 1, OVERLAY}, {2, -1, SOFT_LIGHT}, {3, 4, NORMAL}});
}

// clr01 + mask, clr02 + mask, clr03
IF(nativeN08), S i1, S i2, S i3, S i4, S i5)
{
	effect(env, src, dst, {i1, i2, i3, i4, i5}, {{0, 1, MULTIPLY}, {2, 3, SCREEN}, {4, -1, OVERLAY}});
}

IF(nativeN09), S i1, S i2, S i3, S i4)
{
	effect(env, src, dst, {i1, i2, i3, i4}, {{0, 1, OVERLAY}, {2, 3, NORMAL}});
}

IF(nativeN10), S i1, S i2, S i3, S i4, S i5, S i6)
{
	effect(env, src, dst, {i1, i2, i3, i4, i5, i6}, {{0, 1, MULTIPLY}, {2, 3, OVERLAY}, {4, 5, SCREEN}});
}

// reflex: the reflection image N11 shows as a texture, the same look mirrored left to right.
extern "C" JNIEXPORT void JNICALL Java_jp_melnerex_core_ImageFilter_nativeN11(JNIEnv* env, jclass, S src, S dst, jboolean reflex,
	S i1, S i2, S i3, S i4, S i5, S i6, S i7, S i8, S i9, S i10)
{
	effect(env, src, dst, {i1, i2, i3, i4, i5, i6, i7, i8, i9, i10},
		{{0, 1, MULTIPLY}, {2, 3, OVERLAY}, {4, 5, SOFT_LIGHT}, {6, 7, SCREEN}, {8, 9, NORMAL}}, reflex);
}

IF(nativeN12), S i1, S i2, S i3, S i4, S i5, S i6)
{
	effect(env, src, dst, {i1, i2, i3, i4, i5, i6}, {{0, 1, OVERLAY}, {2, 3, SCREEN}, {4, 5, NORMAL}});
}

IF(nativeN13), S i1, S i2, S i3, S i4)
{
	effect(env, src, dst, {i1, i2, i3, i4}, {{0, 1, SOFT_LIGHT}, {2, 3, NORMAL}});
}

// msk01, then sc01..sc04 each with its mask
IF(nativeP01Castle), S i1, S i2, S i3, S i4, S i5, S i6, S i7, S i8, S i9)
{
	effect(env, src, dst, {i1, i2, i3, i4, i5, i6, i7, i8, i9},
		{{0, -1, MULTIPLY}, {1, 2, NORMAL}, {3, 4, NORMAL}, {5, 6, NORMAL}, {7, 8, NORMAL}});
}

IF(nativeP51), S i1, S i2, S i3, S i4, S i5, S i6, S i7, S i8, S i9)
{
	Java_jp_melnerex_core_ImageFilter_nativeP01Castle(env, nullptr, src, dst, i1, i2, i3, i4, i5, i6, i7, i8, i9);
}

IF(nativeP02Mediterranean), S i1, S i2, S i3, S i4)
{
	effect(env, src, dst, {i1, i2, i3, i4}, {{0, 1, NORMAL}, {2, 3, NORMAL}});
}

// Soft focus where blurMask is white, then the decoration.
IF(nativeP03Tink), S blurMask, S deco1, S deco1Mask)
{
	effect(env, src, dst, {blurMask, deco1, deco1Mask}, {{BLURRED, 0, NORMAL}, {1, 2, NORMAL}});
}

// sc01 + mask, sc02 screened on
IF(nativeP04AquaSphere), S i1, S i2, S i3)
{
	effect(env, src, dst, {i1, i2, i3}, {{0, 1, NORMAL}, {2, -1, SCREEN}});
}

IF(nativeP13), S i1, S i2, S i3, S i4, S i5, S i6, S i7, S i8, S i9, S i10, S i11, S i12)
{
	effect(env, src, dst, {i1, i2, i3, i4, i5, i6, i7, i8, i9, i10, i11, i12},
		{{0, 1, MULTIPLY}, {2, 3, SCREEN}, {4, 5, OVERLAY}, {6, 7, SOFT_LIGHT}, {8, 9, NORMAL}, {10, 11, NORMAL}});
}

IF(nativeP14), S i1, S i2)
{
	effect(env, src, dst, {i1, i2}, {{0, 1, OVERLAY}});
}

IF(nativeP23), S i1, S i2, S i3, S i4, S i5, S i6)
{
	effect(env, src, dst, {i1, i2, i3, i4, i5, i6}, {{0, 1, MULTIPLY}, {2, 3, SCREEN}, {4, 5, NORMAL}});
}

IF(nativeP24), S i1, S i2, S i3, S i4)
{
	effect(env, src, dst, {i1, i2, i3, i4}, {{0, 1, OVERLAY}, {2, 3, NORMAL}});
}

IF(nativeP33), S i1, S i2, S i3, S i4)
{
	effect(env, src, dst, {i1, i2, i3, i4}, {{0, 1, SOFT_LIGHT}, {2, 3, NORMAL}});
}

IF(nativeP34), S i1, S i2, S i3, S i4, S i5, S i6)
{
	effect(env, src, dst, {i1, i2, i3, i4, i5, i6}, {{0, 1, MULTIPLY}, {2, 3, OVERLAY}, {4, 5, NORMAL}});
}

IF(nativeP43), S i1, S i2, S i3, S i4)
{
	effect(env, src, dst, {i1, i2, i3, i4}, {{0, 1, SCREEN}, {2, 3, NORMAL}});
}

IF(nativeP44), S i1, S i2, S i3, S i4)
{
	effect(env, src, dst, {i1, i2, i3, i4}, {{0, 1, MULTIPLY}, {2, 3, NORMAL}});
}

// Same images as P04 (sc01, its mask, sc02).
IF(nativeP54), S i1, S i2, S i3)
{
	effect(env, src, dst, {i1, i2, i3}, {{0, 1, NORMAL}, {2, -1, SCREEN}});
}

// clr01 and clr02, no masks
IF(nativeP55), S i1, S i2)
{
	effect(env, src, dst, {i1, i2}, {{0, -1, OVERLAY}, {1, -1, SCREEN}});
}

IF(nativeD01), S i1, S i2, S i3, S i4)
{
	effect(env, src, dst, {i1, i2, i3, i4}, {{0, 1, NORMAL}, {2, 3, NORMAL}});
}

IF(nativeD02), S i1, S i2, S i3, S i4, S i5, S i6)
{
	effect(env, src, dst, {i1, i2, i3, i4, i5, i6}, {{0, 1, NORMAL}, {2, 3, NORMAL}, {4, 5, NORMAL}});
}

// pixel holds width x height premultiplied ARGB colours.
extern "C" JNIEXPORT void JNICALL Java_jp_melnerex_gl_TextureManager_nativeTexImage2DNonPremultipliedAlpha(JNIEnv* env, jclass,
	jintArray pixel, jint width, jint height)
{
	jint* px = env->GetIntArrayElements(pixel, nullptr);
	upload(px, width, height, true);
	env->ReleaseIntArrayElements(pixel, px, JNI_ABORT);
}

// Bitmap.getPixels hands out the colours already un-premultiplied, in one defined order (the
// bitmap's own memory order differs between a device and the host's graphics runtime). Returns 0
// on success, nonzero if the bitmap could not be read.
extern "C" JNIEXPORT jint JNICALL Java_jp_melnerex_gl_TextureManager_nativeTexImage2DNonPremultipliedAlphaBitmap(JNIEnv* env, jclass,
	jobject bitmap)
{
	jclass bc = env->GetObjectClass(bitmap);
	int width = env->CallIntMethod(bitmap, env->GetMethodID(bc, "getWidth", "()I"));
	int height = env->CallIntMethod(bitmap, env->GetMethodID(bc, "getHeight", "()I"));
	jintArray pixels = env->NewIntArray(width * height);
	env->CallVoidMethod(bitmap, env->GetMethodID(bc, "getPixels", "([IIIIIII)V"), pixels, 0, width, 0, 0, width, height);
	if (env->ExceptionCheck()) return -1;
	std::vector<jint> px((size_t)width * height);
	env->GetIntArrayRegion(pixels, 0, width * height, px.data());
	upload(px.data(), width, height, false);
	return 0;
}
