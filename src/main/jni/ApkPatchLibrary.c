/*
 * libApkPatchLibrary: native side of com.obtatec.gamehall.logic.appupdate.PatchUtils.
 *
 * PatchUtils.patch(oldPath, newPath, patchPath) rebuilds newPath from oldPath and a bsdiff patch
 * (format "BSDIFF40"):
 *   header (32 bytes): magic "BSDIFF40", length of the compressed control block, length of the
 *                      compressed diff block, size of the new file (each 8-byte signed numbers);
 *   then three bzip2 streams: control, diff and extra.
 * The control block is a list of triples (add, copy, seek): add bytes of the diff stream are added
 * to the old file's bytes at the old position, copy bytes are taken from the extra stream as they
 * are, then the old position moves by seek.
 * Returns 0 on success, a negative number on any error (no output file is left then).
 */
#include <jni.h>
#include <bzlib.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HEADER_SIZE 32

/* 8-byte numbers are little-endian magnitude with the sign in the top bit of the last byte. */
static long long read_number(const unsigned char *b)
{
	long long v = b[7] & 0x7f;
	int i;
	for (i = 6; i >= 0; i--) {
		v = v * 256 + b[i];
	}
	if (b[7] & 0x80) {
		v = -v;
	}
	return v;
}

/* One bzip2 block of the patch file, read from its own FILE at its own offset. */
struct block {
	FILE *file;
	BZFILE *bz;
};

static int block_open(struct block *blk, const char *path, long offset)
{
	int err;
	blk->bz = NULL;
	blk->file = fopen(path, "rb");
	if (blk->file == NULL) {
		return -1;
	}
	if (fseek(blk->file, offset, SEEK_SET) != 0) {
		return -1;
	}
	blk->bz = BZ2_bzReadOpen(&err, blk->file, 0, 0, NULL, 0);
	return err == BZ_OK ? 0 : -1;
}

/* Reads exactly len bytes; 0 when done, -1 when the stream is short or broken. */
static int block_read(struct block *blk, unsigned char *buf, long long len)
{
	int err;
	while (len > 0) {
		int chunk = len > (1 << 30) ? (1 << 30) : (int) len;
		int n = BZ2_bzRead(&err, blk->bz, buf, chunk);
		if ((err != BZ_OK && err != BZ_STREAM_END) || n <= 0) {
			return -1;
		}
		buf += n;
		len -= n;
		if (err == BZ_STREAM_END && len > 0) {
			return -1;
		}
	}
	return 0;
}

static void block_close(struct block *blk)
{
	int err;
	if (blk->bz != NULL) {
		BZ2_bzReadClose(&err, blk->bz);
	}
	if (blk->file != NULL) {
		fclose(blk->file);
	}
}

static unsigned char *read_file(const char *path, long long *size)
{
	unsigned char *data;
	long len;
	FILE *f = fopen(path, "rb");
	if (f == NULL) {
		return NULL;
	}
	if (fseek(f, 0, SEEK_END) != 0 || (len = ftell(f)) < 0 || fseek(f, 0, SEEK_SET) != 0) {
		fclose(f);
		return NULL;
	}
	data = malloc(len + 1);
	if (data != NULL && len > 0 && fread(data, 1, len, f) != (size_t) len) {
		free(data);
		data = NULL;
	}
	fclose(f);
	*size = len;
	return data;
}

static int apply_patch(const char *old_path, const char *new_path, const char *patch_path)
{
	unsigned char header[HEADER_SIZE], num[8];
	unsigned char *old_data = NULL, *new_data = NULL;
	long long ctrl_len, diff_len, new_size, old_size = 0;
	long long old_pos = 0, new_pos = 0, ctrl[3], i;
	struct block ctrl_blk = { NULL, NULL }, diff_blk = { NULL, NULL }, extra_blk = { NULL, NULL };
	int result = -1;
	FILE *f;

	f = fopen(patch_path, "rb");
	if (f == NULL) {
		return -1;
	}
	if (fread(header, 1, HEADER_SIZE, f) != HEADER_SIZE || memcmp(header, "BSDIFF40", 8) != 0) {
		fclose(f);
		return -2;
	}
	fclose(f);
	ctrl_len = read_number(header + 8);
	diff_len = read_number(header + 16);
	new_size = read_number(header + 24);
	if (ctrl_len < 0 || diff_len < 0 || new_size < 0) {
		return -2;
	}

	old_data = read_file(old_path, &old_size);
	new_data = malloc(new_size + 1);
	if (old_data == NULL || new_data == NULL) {
		goto done;
	}
	if (block_open(&ctrl_blk, patch_path, HEADER_SIZE) != 0
			|| block_open(&diff_blk, patch_path, HEADER_SIZE + ctrl_len) != 0
			|| block_open(&extra_blk, patch_path, HEADER_SIZE + ctrl_len + diff_len) != 0) {
		result = -3;
		goto done;
	}

	while (new_pos < new_size) {
		for (i = 0; i < 3; i++) {
			if (block_read(&ctrl_blk, num, 8) != 0) {
				result = -3;
				goto done;
			}
			ctrl[i] = read_number(num);
		}
		if (ctrl[0] < 0 || ctrl[1] < 0 || new_pos + ctrl[0] > new_size) {
			result = -3;
			goto done;
		}
		/* diff bytes are added (mod 256) to the old bytes that exist at the old position */
		if (block_read(&diff_blk, new_data + new_pos, ctrl[0]) != 0) {
			result = -3;
			goto done;
		}
		for (i = 0; i < ctrl[0]; i++) {
			if (old_pos + i >= 0 && old_pos + i < old_size) {
				new_data[new_pos + i] += old_data[old_pos + i];
			}
		}
		new_pos += ctrl[0];
		old_pos += ctrl[0];

		if (new_pos + ctrl[1] > new_size) {
			result = -3;
			goto done;
		}
		if (block_read(&extra_blk, new_data + new_pos, ctrl[1]) != 0) {
			result = -3;
			goto done;
		}
		new_pos += ctrl[1];
		old_pos += ctrl[2];
	}

	f = fopen(new_path, "wb");
	if (f == NULL) {
		result = -4;
		goto done;
	}
	if (fwrite(new_data, 1, new_size, f) != (size_t) new_size) {
		fclose(f);
		remove(new_path);
		result = -4;
		goto done;
	}
	if (fclose(f) != 0) {
		remove(new_path);
		result = -4;
		goto done;
	}
	result = 0;

done:
	block_close(&ctrl_blk);
	block_close(&diff_blk);
	block_close(&extra_blk);
	free(old_data);
	free(new_data);
	return result;
}

JNIEXPORT jint JNICALL Java_com_obtatec_gamehall_logic_appupdate_PatchUtils_patch(JNIEnv *env,
		jclass clazz, jstring oldPath, jstring newPath, jstring patchPath)
{
	const char *old_path, *new_path, *patch_path;
	jint result;
	if (oldPath == NULL || newPath == NULL || patchPath == NULL) {
		return -1;
	}
	old_path = (*env)->GetStringUTFChars(env, oldPath, NULL);
	new_path = (*env)->GetStringUTFChars(env, newPath, NULL);
	patch_path = (*env)->GetStringUTFChars(env, patchPath, NULL);
	result = apply_patch(old_path, new_path, patch_path);
	(*env)->ReleaseStringUTFChars(env, oldPath, old_path);
	(*env)->ReleaseStringUTFChars(env, newPath, new_path);
	(*env)->ReleaseStringUTFChars(env, patchPath, patch_path);
	return result;
}
