/*
 * mux-lib: the native side of ProcessActivity. naProcess joins the video of the two recorded
 * clips into one MP4, copying the packets without re-encoding, and plays the end of the second
 * clip at half speed. Built against FFmpeg's libavformat.
 */
#include <jni.h>
#include <libavformat/avformat.h>

/* Result codes, as ProcessActivity lists them. */
#define ERROR_NO_ERROR 0
#define ERROR_ALOC_CONTEXT 1
#define ERROR_OPEN_FILE 2
#define ERROR_CLOSE_FILE 3
#define ERROR_OPEN_FILE1 0x101
#define ERROR_OPEN_FILE2 0x102
#define ERROR_CLOSE_FILE1 0x201
#define ERROR_CLOSE_FILE2 0x202
#define ERROR_WRITE_FILE 0x301

/* The recorder's frame size, given to the output once set. */
static int video_width = 0;
static int video_height = 0;

JNIEXPORT jint JNICALL Java_com_selsalor_shake_ui_ProcessActivity_naSetVideoSize(JNIEnv *env,
		jclass cls, jint width, jint height)
{
	video_width = width;
	video_height = height;
	return ERROR_NO_ERROR;
}

/* Opens a clip; returns the index of its video stream, or a negative value. */
static int open_input(const char *path, AVFormatContext **ctx)
{
	if (avformat_open_input(ctx, path, NULL, NULL) < 0)
		return -1;
	if (avformat_find_stream_info(*ctx, NULL) < 0)
		return -1;
	return av_find_best_stream(*ctx, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
}

/*
 * Writes the video packets of the first duration_ms of a clip, placed at offset (in the output's
 * time base). From slow_ms on, time runs twice as long. Returns where the part ends in the
 * output, or a negative value when a write fails.
 */
static int64_t copy_part(AVFormatContext *in, int index, AVFormatContext *out, int64_t offset,
		int duration_ms, int64_t slow_ms)
{
	AVRational ms = { 1, 1000 };
	AVStream *ist = in->streams[index];
	AVStream *ost = out->streams[0];
	int64_t start = ist->start_time == AV_NOPTS_VALUE ? 0 : ist->start_time;
	int64_t limit = av_rescale_q(duration_ms, ms, ist->time_base);
	int64_t slow = av_rescale_q(slow_ms, ms, ist->time_base);
	int64_t end = offset;
	AVPacket *pkt = av_packet_alloc();

	if (!pkt)
		return -1;
	while (av_read_frame(in, pkt) >= 0) {
		int64_t pts = pkt->pts - start;
		int64_t dts = (pkt->dts == AV_NOPTS_VALUE ? pkt->pts : pkt->dts) - start;
		if (pkt->stream_index != index || pkt->pts == AV_NOPTS_VALUE || pts >= limit) {
			av_packet_unref(pkt);
			continue;
		}
		if (pts >= slow) {
			pts = slow + 2 * (pts - slow);
			pkt->duration *= 2;
		}
		if (dts > slow)
			dts = slow + 2 * (dts - slow);
		pkt->pts = av_rescale_q(pts, ist->time_base, ost->time_base) + offset;
		pkt->dts = av_rescale_q(dts, ist->time_base, ost->time_base) + offset;
		pkt->duration = av_rescale_q(pkt->duration, ist->time_base, ost->time_base);
		if (pkt->pts + FFMAX(pkt->duration, 1) > end)
			end = pkt->pts + FFMAX(pkt->duration, 1);
		pkt->stream_index = 0;
		pkt->pos = -1;
		if (av_interleaved_write_frame(out, pkt) < 0) {
			end = -1;
			break;
		}
	}
	av_packet_free(&pkt);
	return end;
}

static int process(const char *file1, int duration1, const char *file2, int duration2,
		const char *fileOut, float timeLimit)
{
	AVFormatContext *in1 = NULL, *in2 = NULL, *out = NULL;
	AVStream *ost;
	int index1, index2, ret = ERROR_NO_ERROR;
	int64_t end;

	if ((index1 = open_input(file1, &in1)) < 0) {
		ret = ERROR_OPEN_FILE1;
		goto cleanup;
	}
	if ((index2 = open_input(file2, &in2)) < 0) {
		ret = ERROR_OPEN_FILE2;
		goto cleanup;
	}
	if (avformat_alloc_output_context2(&out, NULL, "mp4", fileOut) < 0
			|| !(ost = avformat_new_stream(out, NULL))
			|| avcodec_parameters_copy(ost->codecpar, in1->streams[index1]->codecpar) < 0) {
		ret = ERROR_ALOC_CONTEXT;
		goto cleanup;
	}
	ost->codecpar->codec_tag = 0;
	ost->time_base = in1->streams[index1]->time_base;
	if (video_width > 0 && video_height > 0) {
		ost->codecpar->width = video_width;
		ost->codecpar->height = video_height;
	}
	if (avio_open(&out->pb, fileOut, AVIO_FLAG_WRITE) < 0) {
		ret = ERROR_OPEN_FILE;
		goto cleanup;
	}
	if (avformat_write_header(out, NULL) < 0
			|| (end = copy_part(in1, index1, out, 0, duration1, duration1)) < 0
			|| copy_part(in2, index2, out, end, duration2, (int64_t) (timeLimit * duration2)) < 0
			|| av_write_trailer(out) < 0)
		ret = ERROR_WRITE_FILE;
	if (avio_closep(&out->pb) < 0 && ret == ERROR_NO_ERROR)
		ret = ERROR_CLOSE_FILE;

cleanup:
	avformat_free_context(out);
	avformat_close_input(&in1);
	avformat_close_input(&in2);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_selsalor_shake_ui_ProcessActivity_naProcess(JNIEnv *env,
		jclass cls, jstring file1, jint duration1, jstring file2, jint duration2, jstring fileOut,
		jfloat timeLimit)
{
	const char *path1 = (*env)->GetStringUTFChars(env, file1, NULL);
	const char *path2 = (*env)->GetStringUTFChars(env, file2, NULL);
	const char *pathOut = (*env)->GetStringUTFChars(env, fileOut, NULL);
	int ret = process(path1, duration1, path2, duration2, pathOut, timeLimit);

	(*env)->ReleaseStringUTFChars(env, file1, path1);
	(*env)->ReleaseStringUTFChars(env, file2, path2);
	(*env)->ReleaseStringUTFChars(env, fileOut, pathOut);
	return ret;
}
