/*
 * libpageflip: the page curl behind PageEffect's natives. The turning corner C of the page
 * follows the finger to T; the fold is the perpendicular bisector of C and T. What lies on C's
 * side of the fold is lifted and laid over, mirrored across the fold (the flap). The curl is
 * drawn through PageEffect's own fields: the bitmaps, pagePath, folderPath, transformMatrix,
 * paint, colorFilter, the shadow GradientDrawables and scroller.
 *
 * A forward turn lifts frontPageBitmap from the right edge and uncovers backPageBitmap. A
 * backward turn lays the previous page (backPageBitmap) down again from the left over the
 * current one: the same curl with the two pages' parts swapped, its fold following the finger.
 */
#include <jni.h>
#include <math.h>

typedef struct { float x, y; } Pt;

static int screen_w, page_w, page_h;
static int forward_turn, animating;
static float corner_x, corner_y;   /* the corner's place C moves to */
static float fixed_y;              /* the y of the page's corner that turns */
static int folder_color = 0xCECCC5;

/* Points of the page on the lifted side (keep > 0) or the flat side (keep < 0) of the fold. */
static int clip_page(Pt t, Pt c, int keep, Pt *out)
{
	Pt rect[4] = {{0, 0}, {page_w, 0}, {page_w, page_h}, {0, page_h}};
	float nx = c.x - t.x, ny = c.y - t.y, mx = (c.x + t.x) / 2, my = (c.y + t.y) / 2;
	int i, n = 0;
	for (i = 0; i < 4; i++) {
		Pt a = rect[i], b = rect[(i + 1) % 4];
		float da = ((a.x - mx) * nx + (a.y - my) * ny) * keep;
		float db = ((b.x - mx) * nx + (b.y - my) * ny) * keep;
		if (da >= 0) out[n++] = a;
		if ((da >= 0) != (db >= 0)) {
			float s = da / (da - db);
			out[n].x = a.x + (b.x - a.x) * s;
			out[n].y = a.y + (b.y - a.y) * s;
			n++;
		}
	}
	return n;
}

/* The mirror image of p across the fold of corner c and touch t. */
static Pt reflect(Pt p, Pt t, Pt c)
{
	float nx = c.x - t.x, ny = c.y - t.y, len2 = nx * nx + ny * ny;
	float d = ((p.x - (c.x + t.x) / 2) * nx + (p.y - (c.y + t.y) / 2) * ny) / len2;
	Pt r = {p.x - 2 * d * nx, p.y - 2 * d * ny};
	return r;
}

static jobject field(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	return (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, sig));
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

static void set_path(JNIEnv *env, jobject path, Pt *pts, int n)
{
	int i;
	(*env)->CallVoidMethod(env, path, method(env, path, "reset", "()V"));
	if (n < 3) return;
	(*env)->CallVoidMethod(env, path, method(env, path, "moveTo", "(FF)V"), pts[0].x, pts[0].y);
	for (i = 1; i < n; i++)
		(*env)->CallVoidMethod(env, path, method(env, path, "lineTo", "(FF)V"), pts[i].x, pts[i].y);
	(*env)->CallVoidMethod(env, path, method(env, path, "close", "()V"));
}

static void canvas_save(JNIEnv *env, jobject canvas)
{
	(*env)->CallIntMethod(env, canvas, method(env, canvas, "save", "()I"));
}

static void canvas_restore(JNIEnv *env, jobject canvas)
{
	(*env)->CallVoidMethod(env, canvas, method(env, canvas, "restore", "()V"));
}

static void draw_bitmap_clipped(JNIEnv *env, jobject canvas, jobject bitmap, jobject path, jobject paint)
{
	canvas_save(env, canvas);
	(*env)->CallBooleanMethod(env, canvas, method(env, canvas, "clipPath", "(Landroid/graphics/Path;)Z"), path);
	(*env)->CallVoidMethod(env, canvas, method(env, canvas, "drawBitmap", "(Landroid/graphics/Bitmap;FFLandroid/graphics/Paint;)V"),
			bitmap, 0.0f, 0.0f, paint);
	canvas_restore(env, canvas);
}

/* A shadow drawable laid along the fold, width w on the side given by its gradient. */
static void draw_shadow(JNIEnv *env, jobject canvas, jobject self, const char *name, Pt m, float angle, int left, int right)
{
	jobject d = field(env, self, name, "Landroid/graphics/drawable/GradientDrawable;");
	int len = page_w + page_h;
	canvas_save(env, canvas);
	(*env)->CallVoidMethod(env, canvas, method(env, canvas, "rotate", "(FFF)V"), angle, m.x, m.y);
	(*env)->CallVoidMethod(env, d, method(env, d, "setBounds", "(IIII)V"),
			(jint)m.x + left, (jint)m.y - len, (jint)m.x + right, (jint)m.y + len);
	(*env)->CallVoidMethod(env, d, method(env, d, "draw", "(Landroid/graphics/Canvas;)V"), canvas);
	canvas_restore(env, canvas);
}

#define PE(name) Java_com_calvonor_bookflip_PageEffect_##name

JNIEXPORT void JNICALL PE(init)(JNIEnv *env, jobject self, jint width)
{
	screen_w = width;
	animating = 0;
}

JNIEXPORT void JNICALL PE(setFolderBgColor)(JNIEnv *env, jobject self, jint color)
{
	folder_color = color;
}

/* Where the corner goes for a finger at (x, y). */
static void follow(float x, float y)
{
	corner_x = forward_turn ? x : 2 * x - page_w;
	corner_y = y;
}

JNIEXPORT void JNICALL PE(startFlip)(JNIEnv *env, jobject self, jfloat x, jfloat y, jint width, jint height, jboolean forward)
{
	page_w = width;
	page_h = height;
	forward_turn = forward;
	fixed_y = (y > height / 2) ? height : 0;
	follow(x, y);
}

JNIEXPORT void JNICALL PE(fliping)(JNIEnv *env, jobject self, jfloat x, jfloat y)
{
	follow(x, y);
}

JNIEXPORT void JNICALL PE(draw)(JNIEnv *env, jobject self, jobject canvas)
{
	/* the lifted page and the page it uncovers */
	jobject lifted = field(env, self, forward_turn ? "frontPageBitmap" : "backPageBitmap", "Landroid/graphics/Bitmap;");
	jobject under = field(env, self, forward_turn ? "backPageBitmap" : "frontPageBitmap", "Landroid/graphics/Bitmap;");
	jobject page_path = field(env, self, "pagePath", "Landroid/graphics/Path;");
	jobject folder_path = field(env, self, "folderPath", "Landroid/graphics/Path;");
	jobject matrix = field(env, self, "transformMatrix", "Landroid/graphics/Matrix;");
	jobject paint = field(env, self, "paint", "Landroid/graphics/Paint;");
	jobject filter = field(env, self, "colorFilter", "Landroid/graphics/ColorMatrixColorFilter;");
	Pt c = {page_w, fixed_y}, t = {corner_x, corner_y}, pts[8], flap[8];
	float nx, ny, len, angle;
	Pt m;
	int i, n;
	jfloatArray values;
	jfloat v[9];

	(*env)->CallVoidMethod(env, canvas, method(env, canvas, "drawBitmap", "(Landroid/graphics/Bitmap;FFLandroid/graphics/Paint;)V"),
			under, 0.0f, 0.0f, NULL);
	if (fabsf(t.x - c.x) < 0.5f && fabsf(t.y - c.y) < 0.5f) {
		(*env)->CallVoidMethod(env, canvas, method(env, canvas, "drawBitmap", "(Landroid/graphics/Bitmap;FFLandroid/graphics/Paint;)V"),
				lifted, 0.0f, 0.0f, NULL);
		return;
	}
	/* the part of the lifted page still lying flat */
	n = clip_page(t, c, -1, pts);
	set_path(env, page_path, pts, n);
	if (n >= 3) draw_bitmap_clipped(env, canvas, lifted, page_path, NULL);

	/* the flap: the lifted part mirrored across the fold, its back in the folder colour with the
	 * page showing faintly through (colorFilter) */
	n = clip_page(t, c, 1, pts);
	for (i = 0; i < n; i++) flap[i] = reflect(pts[i], t, c);
	set_path(env, folder_path, flap, n);
	nx = c.x - t.x; ny = c.y - t.y; len = sqrtf(nx * nx + ny * ny);
	nx /= len; ny /= len;
	m.x = (c.x + t.x) / 2; m.y = (c.y + t.y) / 2;
	angle = (float)(atan2(ny, nx) * 180 / M_PI);
	if (n >= 3) {
		float d = m.x * nx + m.y * ny;
		v[0] = 1 - 2 * nx * nx; v[1] = -2 * nx * ny; v[2] = 2 * d * nx;
		v[3] = -2 * nx * ny; v[4] = 1 - 2 * ny * ny; v[5] = 2 * d * ny;
		v[6] = 0; v[7] = 0; v[8] = 1;
		values = (*env)->NewFloatArray(env, 9);
		(*env)->SetFloatArrayRegion(env, values, 0, 9, v);
		(*env)->CallVoidMethod(env, matrix, method(env, matrix, "setValues", "([F)V"), values);

		canvas_save(env, canvas);
		(*env)->CallBooleanMethod(env, canvas, method(env, canvas, "clipPath", "(Landroid/graphics/Path;)Z"), folder_path);
		(*env)->CallVoidMethod(env, canvas, method(env, canvas, "drawColor", "(I)V"), (jint)(0xFF000000 | folder_color));
		(*env)->CallObjectMethod(env, paint, method(env, paint, "setColorFilter", "(Landroid/graphics/ColorFilter;)Landroid/graphics/ColorFilter;"), filter);
		(*env)->CallVoidMethod(env, canvas, method(env, canvas, "drawBitmap", "(Landroid/graphics/Bitmap;Landroid/graphics/Matrix;Landroid/graphics/Paint;)V"),
				lifted, matrix, paint);
		/* the flap's shading, darkest at the fold */
		draw_shadow(env, canvas, self, "lightShadowRightLeft", m, angle, -40, 0);
		canvas_restore(env, canvas);
	}
	/* the shadows cast along the fold: on the uncovered page, and on the flat part */
	canvas_save(env, canvas);
	(*env)->CallBooleanMethod(env, canvas, method(env, canvas, "clipPath", "(Landroid/graphics/Path;)Z"), page_path);
	draw_shadow(env, canvas, self, "midShadowLeftRight", m, angle, -20, 0);
	canvas_restore(env, canvas);
	draw_shadow(env, canvas, self, "darkShadowLeftRight", m, angle, 0, 30);
}

JNIEXPORT void JNICALL PE(startAnimation)(JNIEnv *env, jobject self, jobject context, jint duration, jboolean reverse)
{
	jobject scroller = field(env, self, "scroller", "Landroid/widget/Scroller;");
	/* a completed turn lays the lifted page over to the left (forward) or flat (backward) */
	int to_left = forward_turn ? !reverse : reverse;
	float end_x = to_left ? -page_w : page_w;
	(*env)->CallVoidMethod(env, scroller, method(env, scroller, "startScroll", "(IIIII)V"),
			(jint)corner_x, (jint)corner_y, (jint)(end_x - corner_x), (jint)(fixed_y - corner_y), duration);
	animating = 1;
}

JNIEXPORT jboolean JNICALL PE(doAnimation)(JNIEnv *env, jobject self)
{
	jobject scroller = field(env, self, "scroller", "Landroid/widget/Scroller;");
	if (!animating) return JNI_FALSE;
	if ((*env)->CallBooleanMethod(env, scroller, method(env, scroller, "computeScrollOffset", "()Z"))) {
		corner_x = (*env)->CallIntMethod(env, scroller, method(env, scroller, "getCurrX", "()I"));
		corner_y = (*env)->CallIntMethod(env, scroller, method(env, scroller, "getCurrY", "()I"));
		return JNI_TRUE;
	}
	animating = 0;
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL PE(isAnimation)(JNIEnv *env, jobject self)
{
	return animating ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL PE(abortAnimation)(JNIEnv *env, jobject self)
{
	jobject scroller = field(env, self, "scroller", "Landroid/widget/Scroller;");
	if (animating && scroller) {
		(*env)->CallVoidMethod(env, scroller, method(env, scroller, "abortAnimation", "()V"));
	}
	animating = 0;
}
