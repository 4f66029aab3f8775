/*
 * nativelib: header and index parsing of AVI and MKV files for GridRecver.
 *
 * The file may be only partly downloaded; the parts not yet received are zeros, so a zero chunk
 * or element id ends a walk. One shared state holds the last parse: the header part ("moov"),
 * the play data ("mdat"), the index parts still needed, and the chunk offsets of the index.
 */
#define _FILE_OFFSET_BITS 64
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_PARTS 4

static jlong moov_offset = -1, moov_size = 0, mdat_offset = -1, mdat_size = 0;
static jlong part_pos[MAX_PARTS], part_len[MAX_PARTS];
static int part_count = 0;
/* where the index (AVI idx1, MKV Cues) is: its offset and its size once its header is read */
static jlong index_offset = -1, index_size = 0;
/* MKV positions in the SeekHead and Cues count from the start of the segment's data */
static jlong segment_start = 0;
static jlong *chunks = NULL;
static int chunk_count = 0;

static void clear_chunks(void)
{
    free(chunks);
    chunks = NULL;
    chunk_count = 0;
}

static void clear_state(void)
{
    moov_offset = -1; moov_size = 0; mdat_offset = -1; mdat_size = 0;
    part_count = 0;
    index_offset = -1; index_size = 0;
    segment_start = 0;
    clear_chunks();
}

static void add_part(jlong pos, jlong len)
{
    if (part_count < MAX_PARTS && len > 0) {
        part_pos[part_count] = pos;
        part_len[part_count] = len;
        part_count++;
    }
}

static void add_chunk(jlong offset, int *cap)
{
    if (chunk_count > 0 && chunks[chunk_count - 1] == offset) return;
    if (chunk_count == *cap) {
        *cap = *cap ? *cap * 2 : 256;
        chunks = realloc(chunks, sizeof(jlong) * *cap);
    }
    chunks[chunk_count++] = offset;
}

/* Reads len bytes at pos; what the file does not have reads as zeros. */
static void read_at(FILE *f, jlong pos, unsigned char *buf, size_t len)
{
    memset(buf, 0, len);
    if (pos < 0 || fseeko(f, pos, SEEK_SET) != 0) return;
    if (fread(buf, 1, len, f) < len) clearerr(f);
}

static FILE *open_path(JNIEnv *env, jstring path)
{
    if (path == NULL) return NULL;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    return f;
}

static jlong le32(const unsigned char *b)
{
    return (jlong) ((unsigned long) b[0] | (unsigned long) b[1] << 8 | (unsigned long) b[2] << 16 | (unsigned long) b[3] << 24);
}

static jlong file_length(FILE *f)
{
    fseeko(f, 0, SEEK_END);
    return (jlong) ftello(f);
}

/* ---- AVI: RIFF 'AVI ' with LIST hdrl, LIST movi and idx1 ---- */

JNIEXPORT jlong JNICALL Java_com_zalbenia_griddownloader_GridRecver_parseAVIHeader(JNIEnv *env, jclass cls, jstring path, jlong size)
{
    FILE *f = open_path(env, path);
    unsigned char h[12];
    jlong found = 0, end, offset;
    if (f == NULL) return -1;
    read_at(f, 0, h, 12);
    if (memcmp(h, "RIFF", 4) != 0 || memcmp(h + 8, "AVI ", 4) != 0) {
        fclose(f);
        return -1;
    }
    end = 8 + le32(h + 4);
    if (end > size) end = size;
    for (offset = 12; offset + 8 <= end; ) {
        jlong chunk_size;
        read_at(f, offset, h, 12);
        if (memcmp(h, "\0\0\0\0", 4) == 0) break;
        chunk_size = le32(h + 4);
        if (memcmp(h, "LIST", 4) == 0 && memcmp(h + 8, "hdrl", 4) == 0) {
            moov_offset = offset; moov_size = 8 + chunk_size;
        } else if (memcmp(h, "LIST", 4) == 0 && memcmp(h + 8, "movi", 4) == 0) {
            mdat_offset = offset; mdat_size = 8 + chunk_size;
        } else if (memcmp(h, "idx1", 4) == 0) {
            index_offset = offset; index_size = 8 + chunk_size;
        }
        found++;
        offset += 8 + chunk_size + (chunk_size & 1);
    }
    fclose(f);
    if (index_offset >= 0) {
        add_part(index_offset, index_size);
    } else if (mdat_offset >= 0) {
        /* idx1 follows movi; until its header arrives, everything after movi is needed */
        index_offset = mdat_offset + mdat_size + (mdat_size & 1);
        add_part(index_offset, size - index_offset);
    }
    return found;
}

JNIEXPORT jint JNICALL Java_com_zalbenia_griddownloader_GridRecver_checkAVIData(JNIEnv *env, jclass cls, jstring path)
{
    FILE *f;
    unsigned char e[16];
    jlong count, i, base = -1, len;
    int cap = 0;
    clear_chunks();
    if (index_size <= 8 || mdat_offset < 0 || (f = open_path(env, path)) == NULL) return 0;
    count = (index_size - 8) / 16;
    len = file_length(f);
    if (index_offset + 8 + count * 16 > len) count = (len - index_offset - 8) / 16;
    for (i = 0; i < count; i++) {
        jlong offset;
        read_at(f, index_offset + 8 + i * 16, e, 16);
        if (memcmp(e, "\0\0\0\0", 4) == 0) break;
        if (!(e[2] == 'd' && (e[3] == 'b' || e[3] == 'c'))) continue;
        offset = le32(e + 8);
        /* offsets count from the 'movi' tag, or from the file start when they lie past it */
        if (base < 0) base = offset >= mdat_offset + 8 ? 0 : mdat_offset + 8;
        offset += base;
        if (offset >= mdat_offset && offset < mdat_offset + mdat_size) add_chunk(offset, &cap);
    }
    fclose(f);
    return chunk_count;
}

/* ---- MKV: EBML header, Segment with SeekHead, Info, Tracks, Clusters and Cues ---- */

#define ID_SEGMENT 0x18538067L
#define ID_SEEKHEAD 0x114D9B74L
#define ID_SEEK 0x4DBBL
#define ID_SEEKID 0x53ABL
#define ID_SEEKPOSITION 0x53ACL
#define ID_CLUSTER 0x1F43B675L
#define ID_CUES 0x1C53BB6BL
#define ID_CUEPOINT 0xBBL
#define ID_CUETRACKPOSITIONS 0xB7L
#define ID_CUECLUSTERPOSITION 0xF1L

/* Reads an element header at pos: its id (marker kept), data size (-1: unknown) and header length. */
static int read_element(FILE *f, jlong pos, long *id, jlong *size, int *header)
{
    unsigned char b[12];
    int id_len = 1, size_len = 1, i;
    jlong s;
    read_at(f, pos, b, 12);
    while (id_len <= 4 && !(b[0] & (0x80 >> (id_len - 1)))) id_len++;
    if (id_len > 4) return 0;
    *id = 0;
    for (i = 0; i < id_len; i++) *id = (*id << 8) | b[i];
    while (size_len <= 8 && !(b[id_len] & (0x80 >> (size_len - 1)))) size_len++;
    if (size_len > 8) return 0;
    s = b[id_len] & (0xFF >> size_len);
    for (i = 1; i < size_len; i++) s = (s << 8) | b[id_len + i];
    if (s == (1LL << (7 * size_len)) - 1) s = -1;
    *size = s;
    *header = id_len + size_len;
    return 1;
}

static jlong read_uint(FILE *f, jlong pos, jlong len)
{
    unsigned char b[8];
    jlong v = 0, i;
    if (len > 8) len = 8;
    read_at(f, pos, b, (size_t) len);
    for (i = 0; i < len; i++) v = (v << 8) | b[i];
    return v;
}

/* The Cues position that the SeekHead at pos (data of size len) names, or -1. */
static jlong seek_cues(FILE *f, jlong pos, jlong len)
{
    jlong end = pos + len, cues = -1;
    long id, sid;
    jlong size, ssize;
    int h, sh;
    while (pos < end && read_element(f, pos, &id, &size, &h) && id != 0 && size >= 0) {
        if (id == ID_SEEK) {
            jlong p = pos + h, seek_id = 0, seek_pos = -1;
            while (p < pos + h + size && read_element(f, p, &sid, &ssize, &sh) && sid != 0 && ssize >= 0) {
                if (sid == ID_SEEKID) seek_id = read_uint(f, p + sh, ssize);
                else if (sid == ID_SEEKPOSITION) seek_pos = read_uint(f, p + sh, ssize);
                p += sh + ssize;
            }
            if (seek_id == ID_CUES && seek_pos >= 0) cues = segment_start + seek_pos;
        }
        pos += h + size;
    }
    return cues;
}

JNIEXPORT jlong JNICALL Java_com_zalbenia_griddownloader_GridRecver_parseMKVHeader(JNIEnv *env, jclass cls, jstring path, jlong size)
{
    FILE *f = open_path(env, path);
    long id;
    jlong esize, pos, segment_end, found = 0;
    int h;
    if (f == NULL) return -1;
    if (!read_element(f, 0, &id, &esize, &h) || id != 0x1A45DFA3L || esize < 0
            || !read_element(f, pos = h + esize, &id, &esize, &h) || id != ID_SEGMENT) {
        fclose(f);
        return -1;
    }
    segment_start = pos + h;
    segment_end = esize < 0 || segment_start + esize > size ? size : segment_start + esize;
    for (pos = segment_start; pos < segment_end; pos += h + esize) {
        if (!read_element(f, pos, &id, &esize, &h) || id == 0) break;
        found++;
        if (id == ID_SEEKHEAD && esize >= 0) {
            index_offset = seek_cues(f, pos + h, esize);
        } else if (id == ID_CUES) {
            index_offset = pos;
        } else if (id == ID_CLUSTER) {
            moov_offset = segment_start;
            moov_size = pos - segment_start;
            mdat_offset = pos;
            break;
        }
        if (esize < 0) break;
    }
    if (mdat_offset >= 0) mdat_size = (index_offset > mdat_offset ? index_offset : segment_end) - mdat_offset;
    if (index_offset >= 0) {
        /* the Cues' own size once their header has arrived, else the rest of the file */
        if (read_element(f, index_offset, &id, &esize, &h) && id == ID_CUES && esize >= 0) {
            index_size = h + esize;
            add_part(index_offset, index_size);
        } else {
            add_part(index_offset, size - index_offset);
        }
    }
    fclose(f);
    return found;
}

JNIEXPORT jint JNICALL Java_com_zalbenia_griddownloader_GridRecver_checkMKVData(JNIEnv *env, jclass cls, jstring path)
{
    FILE *f;
    long id, tid, cid;
    jlong size, tsize, csize, pos, end, len;
    int h, th, ch, cap = 0;
    clear_chunks();
    if (index_size <= 0 || (f = open_path(env, path)) == NULL) return 0;
    len = file_length(f);
    read_element(f, index_offset, &id, &size, &h);
    end = index_offset + index_size > len ? len : index_offset + index_size;
    for (pos = index_offset + h; pos < end; pos += h + size) {
        if (!read_element(f, pos, &id, &size, &h) || id != ID_CUEPOINT || size < 0 || pos + h + size > end) break;
        for (jlong t = pos + h; t < pos + h + size; t += th + tsize) {
            if (!read_element(f, t, &tid, &tsize, &th) || tid == 0 || tsize < 0) break;
            if (tid != ID_CUETRACKPOSITIONS) continue;
            for (jlong c = t + th; c < t + th + tsize; c += ch + csize) {
                if (!read_element(f, c, &cid, &csize, &ch) || cid == 0 || csize < 0) break;
                if (cid == ID_CUECLUSTERPOSITION) {
                    jlong offset = segment_start + read_uint(f, c + ch, csize);
                    if (offset >= mdat_offset && offset < mdat_offset + mdat_size) add_chunk(offset, &cap);
                }
            }
        }
    }
    fclose(f);
    return chunk_count;
}

/* ---- the rules of MP4Parser.getCurrentPos and getOffsetWithPos over the chunk offsets ---- */

static jlong play_data_offset(void)
{
    return mdat_offset < 0 ? moov_offset + moov_size : mdat_offset;
}

static jlong current_pos(jlong pos, jlong totbuf, jlong file_size)
{
    if (pos == 0 || totbuf == 0) return play_data_offset();
    if (chunk_count > 0) {
        jlong i = (chunk_count * pos) / totbuf + 2;
        if (i >= chunk_count) i = chunk_count - 1;
        return chunks[i];
    } else {
        jlong data_size = mdat_size > 0 ? mdat_size : file_size - play_data_offset();
        jlong target = play_data_offset() + (data_size * pos) / totbuf;
        return target < 0 ? 0 : target;
    }
}

static jlong offset_with_pos(float fraction)
{
    jlong index, target;
    if (chunk_count <= 0) return -1;
    index = (jlong) (chunk_count * fraction);
    if (index >= chunk_count) index = chunk_count - 1;
    index -= 5;
    if (index < 0) index = 0;
    target = chunks[index] - 1000 * 256;
    return target < play_data_offset() ? play_data_offset() : target;
}

JNIEXPORT jlong JNICALL Java_com_zalbenia_griddownloader_GridRecver_getCurrentAVI(JNIEnv *env, jclass cls, jlong pos, jlong totbuf, jlong file_size)
{
    return current_pos(pos, totbuf, file_size);
}

JNIEXPORT jlong JNICALL Java_com_zalbenia_griddownloader_GridRecver_getCurrentMKV(JNIEnv *env, jclass cls, jlong pos, jlong totbuf, jlong file_size)
{
    return current_pos(pos, totbuf, file_size);
}

JNIEXPORT jlong JNICALL Java_com_zalbenia_griddownloader_GridRecver_getOffsetAVI(JNIEnv *env, jclass cls, jlong cur_time, jfloat fraction, jlong file_size)
{
    return offset_with_pos(fraction);
}

JNIEXPORT jlong JNICALL Java_com_zalbenia_griddownloader_GridRecver_getOffsetMKV(JNIEnv *env, jclass cls, jlong cur_time, jfloat fraction, jlong file_size)
{
    return offset_with_pos(fraction);
}

JNIEXPORT jlong JNICALL Java_com_zalbenia_griddownloader_GridRecver_getMoovOffset(JNIEnv *env, jclass cls) { return moov_offset; }
JNIEXPORT jlong JNICALL Java_com_zalbenia_griddownloader_GridRecver_getMoovSize(JNIEnv *env, jclass cls) { return moov_size; }
JNIEXPORT jlong JNICALL Java_com_zalbenia_griddownloader_GridRecver_getMdatOffset(JNIEnv *env, jclass cls) { return mdat_offset; }
JNIEXPORT jlong JNICALL Java_com_zalbenia_griddownloader_GridRecver_getMdatSize(JNIEnv *env, jclass cls) { return mdat_size; }
JNIEXPORT jint JNICALL Java_com_zalbenia_griddownloader_GridRecver_getNeedPartCount(JNIEnv *env, jclass cls) { return part_count; }

JNIEXPORT jlong JNICALL Java_com_zalbenia_griddownloader_GridRecver_getNeedPartPosition(JNIEnv *env, jclass cls, jint n)
{
    return n >= 0 && n < part_count ? part_pos[n] : -1;
}

JNIEXPORT jlong JNICALL Java_com_zalbenia_griddownloader_GridRecver_getNeedPartLength(JNIEnv *env, jclass cls, jint n)
{
    return n >= 0 && n < part_count ? part_len[n] : 0;
}

JNIEXPORT jint JNICALL Java_com_zalbenia_griddownloader_GridRecver_clearAll(JNIEnv *env, jclass cls)
{
    clear_state();
    return 0;
}
