/*
 * Stand-in for vtm's native library libvtm-jni (no Linux build of it is served).
 * MainActivity.NativeHelper and org.oscim.android.MapView load it with System.loadLibrary("vtm-jni");
 * this library lets that load succeed on the JVM under Robolectric. The build compiles it with gcc
 * into target/native/, which surefire puts on java.library.path.
 *
 * It holds the natives vtm declares:
 *  - org.oscim.renderer.GLMatrix: a real 4x4 float matrix in OpenGL column-major order
 *    (element m[col * 4 + row]), so the map's viewport, projection and hit-test math runs.
 *  - org.oscim.utils.TessJNI: a plain stand-in (handles only, no tessellation), since nothing is
 *    tessellated headless; tessContour2D reports no output.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}

/* ------------------------------------------------------------------------------------------ */
/* GLMatrix                                                                                   */
/* ------------------------------------------------------------------------------------------ */

/* NDC depth shift per unit of addDepthOffset. */
#define DEPTH_EPSILON (1.0f / (1 << 16))

#define MAT(ptr) ((float *) (intptr_t) (ptr))

static void mat_identity(float *m) {
    memset(m, 0, 16 * sizeof(float));
    m[0] = m[5] = m[10] = m[15] = 1.0f;
}

/* out = a * b; out may be a or b. */
static void mat_mul(float *out, const float *a, const float *b) {
    float r[16];
    for (int c = 0; c < 4; c++) {
        for (int row = 0; row < 4; row++) {
            float s = 0.0f;
            for (int k = 0; k < 4; k++) {
                s += a[k * 4 + row] * b[c * 4 + k];
            }
            r[c * 4 + row] = s;
        }
    }
    memcpy(out, r, sizeof(r));
}

/* Transform (x, y, z, 1) and divide by w; a w of 0 leaves the result undivided. */
static void mat_project(const float *m, float x, float y, float z, float *ox, float *oy, float *oz) {
    float px = m[0] * x + m[4] * y + m[8] * z + m[12];
    float py = m[1] * x + m[5] * y + m[9] * z + m[13];
    float pz = m[2] * x + m[6] * y + m[10] * z + m[14];
    float pw = m[3] * x + m[7] * y + m[11] * z + m[15];
    if (pw != 0.0f && pw != 1.0f) {
        px /= pw;
        py /= pw;
        pz /= pw;
    }
    *ox = px;
    *oy = py;
    if (oz) *oz = pz;
}

JNIEXPORT jlong JNICALL Java_org_oscim_renderer_GLMatrix_alloc(JNIEnv *env, jclass clazz) {
    (void) env;
    (void) clazz;
    float *m = (float *) malloc(16 * sizeof(float));
    if (!m) return 0;
    mat_identity(m);
    return (jlong) (intptr_t) m;
}

JNIEXPORT void JNICALL Java_org_oscim_renderer_GLMatrix_delete(JNIEnv *env, jclass clazz, jlong ptr) {
    (void) env;
    (void) clazz;
    free(MAT(ptr));
}

JNIEXPORT void JNICALL Java_org_oscim_renderer_GLMatrix_set(JNIEnv *env, jclass clazz, jlong ptr,
                                                            jfloatArray values) {
    (void) clazz;
    (*env)->GetFloatArrayRegion(env, values, 0, 16, MAT(ptr));
}

JNIEXPORT void JNICALL Java_org_oscim_renderer_GLMatrix_get(JNIEnv *env, jclass clazz, jlong ptr,
                                                            jfloatArray values) {
    (void) clazz;
    (*env)->SetFloatArrayRegion(env, values, 0, 16, MAT(ptr));
}

JNIEXPORT void JNICALL Java_org_oscim_renderer_GLMatrix_copy(JNIEnv *env, jclass clazz, jlong ptr,
                                                             jlong src) {
    (void) env;
    (void) clazz;
    memmove(MAT(ptr), MAT(src), 16 * sizeof(float));
}

JNIEXPORT void JNICALL Java_org_oscim_renderer_GLMatrix_identity(JNIEnv *env, jclass clazz, jlong ptr) {
    (void) env;
    (void) clazz;
    mat_identity(MAT(ptr));
}

/* this = this * rhs */
JNIEXPORT void JNICALL Java_org_oscim_renderer_GLMatrix_mul(JNIEnv *env, jclass clazz, jlong ptr,
                                                            jlong rhs) {
    (void) env;
    (void) clazz;
    mat_mul(MAT(ptr), MAT(ptr), MAT(rhs));
}

/* multiplyMM: this = lhs * rhs */
JNIEXPORT void JNICALL Java_org_oscim_renderer_GLMatrix_smul(JNIEnv *env, jclass clazz, jlong ptr,
                                                             jlong lhs, jlong rhs) {
    (void) env;
    (void) clazz;
    mat_mul(MAT(ptr), MAT(lhs), MAT(rhs));
}

/* multiplyRhs: this = this * rhs */
JNIEXPORT void JNICALL Java_org_oscim_renderer_GLMatrix_smulrhs(JNIEnv *env, jclass clazz, jlong ptr,
                                                                jlong rhs) {
    (void) env;
    (void) clazz;
    mat_mul(MAT(ptr), MAT(ptr), MAT(rhs));
}

/* multiplyLhs: this = lhs * this */
JNIEXPORT void JNICALL Java_org_oscim_renderer_GLMatrix_smullhs(JNIEnv *env, jclass clazz, jlong ptr,
                                                                jlong lhs) {
    (void) env;
    (void) clazz;
    mat_mul(MAT(ptr), MAT(lhs), MAT(ptr));
}

/* transposeM: this = transpose(src) */
JNIEXPORT void JNICALL Java_org_oscim_renderer_GLMatrix_strans(JNIEnv *env, jclass clazz, jlong ptr,
                                                               jlong src) {
    (void) env;
    (void) clazz;
    float t[16];
    const float *s = MAT(src);
    for (int c = 0; c < 4; c++) {
        for (int r = 0; r < 4; r++) {
            t[r * 4 + c] = s[c * 4 + r];
        }
    }
    memcpy(MAT(ptr), t, sizeof(t));
}

/* prj: vec[0..2] = project(this, vec[0..2]) */
JNIEXPORT void JNICALL Java_org_oscim_renderer_GLMatrix_prj(JNIEnv *env, jclass clazz, jlong ptr,
                                                            jfloatArray vec) {
    (void) clazz;
    float v[3];
    (*env)->GetFloatArrayRegion(env, vec, 0, 3, v);
    mat_project(MAT(ptr), v[0], v[1], v[2], &v[0], &v[1], &v[2]);
    (*env)->SetFloatArrayRegion(env, vec, 0, 3, v);
}

/* prj3D: project `length` (x, y, z) triples starting at triple `offset`. */
JNIEXPORT void JNICALL Java_org_oscim_renderer_GLMatrix_prj3D(JNIEnv *env, jclass clazz, jlong ptr,
                                                              jfloatArray vec, jint offset, jint length) {
    (void) clazz;
    jsize n = (*env)->GetArrayLength(env, vec);
    float *v = (*env)->GetFloatArrayElements(env, vec, NULL);
    if (!v) return;
    const float *m = MAT(ptr);
    for (jint i = offset; i < offset + length; i++) {
        jint p = i * 3;
        if (p < 0 || p + 2 >= n) break;
        mat_project(m, v[p], v[p + 1], v[p + 2], &v[p], &v[p + 1], &v[p + 2]);
    }
    (*env)->ReleaseFloatArrayElements(env, vec, v, 0);
}

/* prj2D: project `length` (x, y) pairs (z = 0) in place, starting at pair `offset`. */
JNIEXPORT void JNICALL Java_org_oscim_renderer_GLMatrix_prj2D(JNIEnv *env, jclass clazz, jlong ptr,
                                                              jfloatArray vec, jint offset, jint length) {
    (void) clazz;
    jsize n = (*env)->GetArrayLength(env, vec);
    float *v = (*env)->GetFloatArrayElements(env, vec, NULL);
    if (!v) return;
    const float *m = MAT(ptr);
    for (jint i = offset; i < offset + length; i++) {
        jint p = i * 2;
        if (p < 0 || p + 1 >= n) break;
        mat_project(m, v[p], v[p + 1], 0.0f, &v[p], &v[p + 1], NULL);
    }
    (*env)->ReleaseFloatArrayElements(env, vec, v, 0);
}

/* prj2D (two arrays): dst pairs from dstOffset on = project(src pairs from srcOffset on), `length` pairs. */
JNIEXPORT void JNICALL Java_org_oscim_renderer_GLMatrix_prj2D2(JNIEnv *env, jclass clazz, jlong ptr,
                                                               jfloatArray src, jint srcOffset,
                                                               jfloatArray dst, jint dstOffset,
                                                               jint length) {
    (void) clazz;
    jsize ns = (*env)->GetArrayLength(env, src);
    jsize nd = (*env)->GetArrayLength(env, dst);
    float *s = (*env)->GetFloatArrayElements(env, src, NULL);
    if (!s) return;
    float *d = (*env)->GetFloatArrayElements(env, dst, NULL);
    if (!d) {
        (*env)->ReleaseFloatArrayElements(env, src, s, JNI_ABORT);
        return;
    }
    const float *m = MAT(ptr);
    for (jint i = 0; i < length; i++) {
        jint ps = (srcOffset + i) * 2;
        jint pd = (dstOffset + i) * 2;
        if (ps < 0 || ps + 1 >= ns || pd < 0 || pd + 1 >= nd) break;
        float x = s[ps], y = s[ps + 1];
        mat_project(m, x, y, 0.0f, &d[pd], &d[pd + 1], NULL);
    }
    (*env)->ReleaseFloatArrayElements(env, dst, d, 0);
    (*env)->ReleaseFloatArrayElements(env, src, s, JNI_ABORT);
}

/* Rotation by `angle` degrees about the axis (x, y, z); the rest of the matrix is identity. */
JNIEXPORT void JNICALL Java_org_oscim_renderer_GLMatrix_setRotation(JNIEnv *env, jclass clazz, jlong ptr,
                                                                    jfloat angle, jfloat x, jfloat y,
                                                                    jfloat z) {
    (void) env;
    (void) clazz;
    float *m = MAT(ptr);
    mat_identity(m);
    float len = sqrtf(x * x + y * y + z * z);
    if (len == 0.0f) return;
    x /= len;
    y /= len;
    z /= len;
    float a = angle * (float) (M_PI / 180.0);
    float s = sinf(a);
    float c = cosf(a);
    float nc = 1.0f - c;
    m[0] = x * x * nc + c;
    m[1] = y * x * nc + z * s;
    m[2] = x * z * nc - y * s;
    m[4] = x * y * nc - z * s;
    m[5] = y * y * nc + c;
    m[6] = y * z * nc + x * s;
    m[8] = x * z * nc + y * s;
    m[9] = y * z * nc - x * s;
    m[10] = z * z * nc + c;
}

/* Scale matrix. */
JNIEXPORT void JNICALL Java_org_oscim_renderer_GLMatrix_setScale(JNIEnv *env, jclass clazz, jlong ptr,
                                                                 jfloat x, jfloat y, jfloat z) {
    (void) env;
    (void) clazz;
    float *m = MAT(ptr);
    mat_identity(m);
    m[0] = x;
    m[5] = y;
    m[10] = z;
}

/* Translation matrix. */
JNIEXPORT void JNICALL Java_org_oscim_renderer_GLMatrix_setTranslation(JNIEnv *env, jclass clazz, jlong ptr,
                                                                       jfloat x, jfloat y, jfloat z) {
    (void) env;
    (void) clazz;
    float *m = MAT(ptr);
    mat_identity(m);
    m[12] = x;
    m[13] = y;
    m[14] = z;
}

/* Translation by (tx, ty) with x and y scaled by `scale` (scale first, then translate). */
JNIEXPORT void JNICALL Java_org_oscim_renderer_GLMatrix_setTransScale(JNIEnv *env, jclass clazz, jlong ptr,
                                                                      jfloat tx, jfloat ty, jfloat scale) {
    (void) env;
    (void) clazz;
    float *m = MAT(ptr);
    mat_identity(m);
    m[0] = scale;
    m[5] = scale;
    m[12] = tx;
    m[13] = ty;
}

/* Set one element, index in column-major order. */
JNIEXPORT void JNICALL Java_org_oscim_renderer_GLMatrix_setValueAt(JNIEnv *env, jclass clazz, jlong ptr,
                                                                   jint pos, jfloat value) {
    (void) env;
    (void) clazz;
    if (pos < 0 || pos > 15) return;
    MAT(ptr)[pos] = value;
}

/*
 * Shift the projected depth by delta * DEPTH_EPSILON in normalized device coordinates:
 * z_clip += eps * w_clip, i.e. the z row gains eps times the w row.
 */
JNIEXPORT void JNICALL Java_org_oscim_renderer_GLMatrix_addDepthOffset(JNIEnv *env, jclass clazz, jlong ptr,
                                                                       jint delta) {
    (void) env;
    (void) clazz;
    float *m = MAT(ptr);
    float eps = (float) delta * DEPTH_EPSILON;
    for (int c = 0; c < 4; c++) {
        m[c * 4 + 2] += eps * m[c * 4 + 3];
    }
}

/* Direct buffer over the 16 floats; GLMatrix wraps it with the native byte order. */
JNIEXPORT jobject JNICALL Java_org_oscim_renderer_GLMatrix_getBuffer(JNIEnv *env, jclass clazz, jlong ptr) {
    (void) clazz;
    return (*env)->NewDirectByteBuffer(env, MAT(ptr), 16 * sizeof(float));
}

/* ------------------------------------------------------------------------------------------ */
/* TessJNI (stand-in: a handle per tessellator, no output)                                    */
/* ------------------------------------------------------------------------------------------ */

typedef struct {
    jint size;
} StandInTess;

JNIEXPORT jlong JNICALL Java_org_oscim_utils_TessJNI_newTess(JNIEnv *env, jclass clazz, jint size) {
    (void) env;
    (void) clazz;
    StandInTess *t = (StandInTess *) malloc(sizeof(StandInTess));
    if (!t) return 0;
    t->size = size;
    return (jlong) (intptr_t) t;
}

JNIEXPORT void JNICALL Java_org_oscim_utils_TessJNI_freeTess(JNIEnv *env, jclass clazz, jlong inst) {
    (void) env;
    (void) clazz;
    free((void *) (intptr_t) inst);
}

JNIEXPORT void JNICALL Java_org_oscim_utils_TessJNI_addContour(JNIEnv *env, jclass clazz, jlong inst,
                                                               jint size, jfloatArray contour, jint stride,
                                                               jint offset, jint count) {
    (void) env; (void) clazz; (void) inst; (void) size; (void) contour;
    (void) stride; (void) offset; (void) count;
}

JNIEXPORT void JNICALL Java_org_oscim_utils_TessJNI_addMultiContour2D(JNIEnv *env, jclass clazz, jlong inst,
                                                                      jintArray index, jfloatArray contour,
                                                                      jint idxStart, jint idxCount) {
    (void) env; (void) clazz; (void) inst; (void) index; (void) contour;
    (void) idxStart; (void) idxCount;
}

JNIEXPORT jint JNICALL Java_org_oscim_utils_TessJNI_tessContour2D(JNIEnv *env, jclass clazz, jlong inst,
                                                                  jint windingRule, jint elementType,
                                                                  jint polySize, jint vertexSize) {
    (void) env; (void) clazz; (void) inst; (void) windingRule; (void) elementType;
    (void) polySize; (void) vertexSize;
    return 0;
}

JNIEXPORT jint JNICALL Java_org_oscim_utils_TessJNI_getVertexCount(JNIEnv *env, jclass clazz, jlong inst) {
    (void) env; (void) clazz; (void) inst;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_org_oscim_utils_TessJNI_getVertices(JNIEnv *env, jclass clazz, jlong inst,
                                                                    jfloatArray out, jint offset, jint length) {
    (void) env; (void) clazz; (void) inst; (void) out; (void) offset; (void) length;
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_org_oscim_utils_TessJNI_getVerticesS(JNIEnv *env, jclass clazz, jlong inst,
                                                                 jshortArray out, jint offset, jint length,
                                                                 jfloat scale) {
    (void) env; (void) clazz; (void) inst; (void) out; (void) offset; (void) length; (void) scale;
}

JNIEXPORT jboolean JNICALL Java_org_oscim_utils_TessJNI_getVertexIndices(JNIEnv *env, jclass clazz, jlong inst,
                                                                         jintArray out, jint offset,
                                                                         jint length) {
    (void) env; (void) clazz; (void) inst; (void) out; (void) offset; (void) length;
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_org_oscim_utils_TessJNI_getElementCount(JNIEnv *env, jclass clazz, jlong inst) {
    (void) env; (void) clazz; (void) inst;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_org_oscim_utils_TessJNI_getElements(JNIEnv *env, jclass clazz, jlong inst,
                                                                    jintArray out, jint offset, jint length) {
    (void) env; (void) clazz; (void) inst; (void) out; (void) offset; (void) length;
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_org_oscim_utils_TessJNI_getElementsS(JNIEnv *env, jclass clazz, jlong inst,
                                                                 jshortArray out, jint offset, jint length) {
    (void) env; (void) clazz; (void) inst; (void) out; (void) offset; (void) length;
}

JNIEXPORT void JNICALL Java_org_oscim_utils_TessJNI_getElementsWithInputVertexIds(JNIEnv *env, jclass clazz,
                                                                                  jlong inst, jshortArray out,
                                                                                  jint dstOffset, jint offset,
                                                                                  jint length) {
    (void) env; (void) clazz; (void) inst; (void) out; (void) dstOffset; (void) offset; (void) length;
}
