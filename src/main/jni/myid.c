/*
 * libMyID: the native part of the MyID library (JNI). It tells supported readers apart, makes
 * their reader objects, reads the JPN application of a MyKad / MyKid (MYKAD or MYKID, photo,
 * thumbprints) over a SmartcardReader, verifies a fingerprint with an FPScanner, and checks the
 * licence, which it refuses: no licence key exists.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define ERR_INVALID_PARAMETER		((jint) 0xa0000003)
#define ERR_INVALID_CARD		((jint) 0xa0000007)
#define ERR_INVALID_RESPONSECODE	((jint) 0xa0000008)
#define ERR_READ_CARD			((jint) 0xa0000009)
#define ERR_LOCK_COMMAND		((jint) 0xa000000a)
#define ERR_ESTABLISH_FINGERPRINT	((jint) 0xa1000002)
#define ERR_FINGERPRINT_TIMEOUT		((jint) 0xa1000003)
#define ERR_INVALID_FINGERPRINT		((jint) 0xa1000004)
#define ERR_INVALID_HANDCODE_TYPE	((jint) 0xa1000008)
#define ERR_INVALID_LICENSE		((jint) 0xa2000001)

#define READERS_PKG "com/calsanix/reader/myid/readers/"
#define CHUNK 0xFF		/* Read Info's Le is one byte */
#define PHOTO_MAX 4000
#define THUMB_MAX 0x200

/* Supported devices: USB by vendor ID, Bluetooth by name prefix. SecuFinger readers (smart card
 * plus Identi5 scanner) carry the names FPScannerFactory takes for Identi5 scanners. */
static const struct { int vendor; const char *prefix, *reader; } DEVICES[] = {
	{0x072F, NULL, "AcrReader"},		/* ACS */
	{0x096E, NULL, "FeitianReader"},	/* Feitian */
	{0, "bR301", "FeitianReader"},
	{0, "ESIAA", "SecuFinger"},
	{0, "ESGAA", "SecuFinger"},
	{0, "EZY", "SecuFingerEZY"},
};

/*
 * Card layout: THIS LIBRARY'S OWN TABLE (standin/MyIDCard mirrors it). The public facts
 * (shared/mykad-protocol.md) give only two fields of jpn-1-1: a 0x28-byte name at 0xE9 followed by
 * the 0x0D-byte IC number at 0x111. Going by the fact sheet's field order (original name, GMPC
 * name, KPT name, ID number, ...) the name at 0xE9 is taken as the KPT name, with the original
 * name and the GMPC name before it from 0x03; every other offset, the encodings and the MyKid
 * layout are defined here, fields laid out in the fact sheet's order (MyKid: in its constructor's
 * order, its address in jpn-1-4 as on a MyKad).
 * jpn-1-1 byte 0 is the card type: 'D' MyKad / MyPR, 'K' MyKid; a MyKid has no jpn-1-2 / jpn-1-3.
 * Encodings: 'a' ASCII right-padded with spaces; 'm' lines of 40 such characters, joined with
 * '\n'; 'd' BCD yyyyMMdd -> "yyyy-MM-dd"; 't' BCD yyyyMMddHHmmss -> "yyyy-MM-dd HH:mm:ss" (as
 * MYKID.getDob parses); 'p' BCD postcode, 3 bytes (0 + 5 digits). All-zero BCD: no value (null).
 * jpn-1-2: photo length (2, LE) at 0, JPEG at 2. jpn-1-3: right and left thumb template lengths
 * (2, LE) at 0 and 2, templates at 4 and 0x204.
 * Rows of a card type are in the order of the MYKAD / MYKID constructor's parameters.
 */
static const struct field { char card; const char *name; unsigned char file; unsigned short off, len; char enc; } FIELDS[] = {
	{'D', "name", 1, 0x003, 0x96, 'a'},
	{'D', "gmpcName", 1, 0x099, 0x50, 'm'},
	{'D', "kptName", 1, 0x0E9, 0x28, 'a'},
	{'D', "icNo", 1, 0x111, 0x0D, 'a'},
	{'D', "oldIcNo", 1, 0x11F, 8, 'a'},
	{'D', "dob", 1, 0x127, 4, 'd'},
	{'D', "pob", 1, 0x12B, 0x19, 'a'},
	{'D', "gender", 1, 0x11E, 1, 'a'},
	{'D', "citizenship", 1, 0x148, 0x12, 'a'},
	{'D', "issueDate", 1, 0x144, 4, 'd'},
	{'D', "race", 1, 0x15A, 0x19, 'a'},
	{'D', "religion", 1, 0x173, 0x0B, 'a'},
	{'D', "address1", 4, 0x03, 0x1E, 'a'},
	{'D', "address2", 4, 0x21, 0x1E, 'a'},
	{'D', "address3", 4, 0x3F, 0x1E, 'a'},
	{'D', "city", 4, 0x60, 0x19, 'a'},
	{'D', "state", 4, 0x79, 0x1E, 'a'},
	{'D', "postcode", 4, 0x5D, 3, 'p'},
	{'K', "name", 1, 0x003, 0x96, 'a'},
	{'K', "icNo", 1, 0x099, 0x0D, 'a'},
	{'K', "birthCertNo", 1, 0x0A6, 0x0C, 'a'},
	{'K', "gender", 1, 0x0B2, 1, 'a'},
	{'K', "citizenship", 1, 0x0B3, 0x12, 'a'},
	{'K', "registrationDate", 1, 0x0C5, 4, 'd'},
	{'K', "pob", 1, 0x0C9, 0x19, 'a'},
	{'K', "dob", 1, 0x0E2, 7, 't'},
	{'K', "address1", 4, 0x03, 0x1E, 'a'},
	{'K', "address2", 4, 0x21, 0x1E, 'a'},
	{'K', "address3", 4, 0x3F, 0x1E, 'a'},
	{'K', "postcode", 4, 0x5D, 3, 'p'},
	{'K', "city", 4, 0x60, 0x19, 'a'},
	{'K', "state", 4, 0x79, 0x1E, 'a'},
	{'K', "fatherName", 1, 0x0E9, 0x96, 'a'},
	{'K', "fatherIcNo", 1, 0x17F, 0x0D, 'a'},
	{'K', "fatherResidentType", 1, 0x18C, 0x14, 'a'},
	{'K', "fatherRace", 1, 0x1A0, 0x19, 'a'},
	{'K', "fatherReligion", 1, 0x1B9, 0x0B, 'a'},
	{'K', "motherName", 1, 0x1C4, 0x96, 'a'},
	{'K', "motherIcNo", 1, 0x25A, 0x0D, 'a'},
	{'K', "motherResidentType", 1, 0x267, 0x14, 'a'},
	{'K', "motherRace", 1, 0x27B, 0x19, 'a'},
	{'K', "motherReligion", 1, 0x294, 0x0B, 'a'},
};

#define COUNT(a) ((int) (sizeof(a) / sizeof((a)[0])))

static void throw_myid(JNIEnv *env, jint code, const char *message)
{
	jclass cls = (*env)->FindClass(env, "com/calsanix/reader/myid/MyIDException");
	jmethodID init;
	jobject e;

	if (cls == NULL || (init = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V")) == NULL)
		return;
	e = (*env)->NewObject(env, cls, init, code, (*env)->NewStringUTF(env, message));
	if (e != NULL)
		(*env)->Throw(env, e);
}

/* The reader class name for a UsbDevice or BluetoothDevice, NULL for anything else. */
static const char *reader_of(JNIEnv *env, jobject device)
{
	jclass usb = (*env)->FindClass(env, "android/hardware/usb/UsbDevice");
	jclass bt = (*env)->FindClass(env, "android/bluetooth/BluetoothDevice");
	const char *reader = NULL, *name;
	jstring jname;
	int i, vendor;

	if (device == NULL || usb == NULL || bt == NULL)
		return NULL;
	if ((*env)->IsInstanceOf(env, device, usb)) {
		vendor = (*env)->CallIntMethod(env, device, (*env)->GetMethodID(env, usb, "getVendorId", "()I"));
		for (i = 0; i < COUNT(DEVICES) && !(*env)->ExceptionCheck(env); i++)
			if (DEVICES[i].prefix == NULL && DEVICES[i].vendor == vendor)
				return DEVICES[i].reader;
	} else if ((*env)->IsInstanceOf(env, device, bt)) {
		jname = (*env)->CallObjectMethod(env, device, (*env)->GetMethodID(env, bt, "getName", "()Ljava/lang/String;"));
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionClear(env);	/* e.g. no Bluetooth permission: not supported */
		else if (jname != NULL && (name = (*env)->GetStringUTFChars(env, jname, NULL)) != NULL) {
			for (i = 0; i < COUNT(DEVICES) && reader == NULL; i++)
				if (DEVICES[i].prefix != NULL && strncmp(name, DEVICES[i].prefix, strlen(DEVICES[i].prefix)) == 0)
					reader = DEVICES[i].reader;
			(*env)->ReleaseStringUTFChars(env, jname, name);
		}
	}
	return reader;
}

JNIEXPORT jboolean JNICALL Java_com_calsanix_reader_myid_MyIDDeviceFilter_isSupportedDevice(JNIEnv *env, jobject self, jobject device)
{
	return reader_of(env, device) != NULL;
}

JNIEXPORT jobject JNICALL Java_com_calsanix_reader_myid_NativeMyID_nativeToSmartCardReader(JNIEnv *env, jclass self, jobject context, jobject device)
{
	const char *reader = reader_of(env, device);
	char name[80];
	jclass cls;
	jmethodID init;

	if (reader == NULL)
		return NULL;
	snprintf(name, sizeof name, READERS_PKG "%s", reader);
	if ((cls = (*env)->FindClass(env, name)) == NULL ||
			(init = (*env)->GetMethodID(env, cls, "<init>", "(Landroid/content/Context;Ljava/lang/Object;)V")) == NULL)
		return NULL;
	return (*env)->NewObject(env, cls, init, context, device);
}

/* Calls a SmartcardReader method taking no argument; its return code. */
static jint reader_call(JNIEnv *env, jobject rd, const char *method)
{
	jclass cls = (*env)->FindClass(env, READERS_PKG "SmartcardReader");
	jint rc = (*env)->CallIntMethod(env, rd, (*env)->GetMethodID(env, cls, method, "()I"));

	(*env)->DeleteLocalRef(env, cls);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return -1;
	}
	return rc;
}

/*
 * Sends one APDU; the card must answer status word sw with exactly outlen bytes of data (into
 * out). 0, ERR_READ_CARD (transmit failed) or ERR_INVALID_RESPONSECODE.
 */
static jint command(JNIEnv *env, jobject rd, const unsigned char *apdu, int len, int sw, unsigned char *out, int outlen)
{
	jclass cls = (*env)->FindClass(env, READERS_PKG "SmartcardReader");
	jmethodID transmit = (*env)->GetMethodID(env, cls, "transmit", "([BI[B[I)I");
	jbyteArray send = (*env)->NewByteArray(env, len), recv = (*env)->NewByteArray(env, CHUNK + 2);
	jintArray recvLength = (*env)->NewIntArray(env, 1);
	jint n = CHUNK + 2, rc = ERR_READ_CARD;
	jbyte r[CHUNK + 2];

	if (send == NULL || recv == NULL || recvLength == NULL)
		return ERR_READ_CARD;
	(*env)->SetByteArrayRegion(env, send, 0, len, (const jbyte *) apdu);
	(*env)->SetIntArrayRegion(env, recvLength, 0, 1, &n);
	if ((*env)->CallIntMethod(env, rd, transmit, send, len, recv, recvLength) == 0 && !(*env)->ExceptionCheck(env)) {
		(*env)->GetIntArrayRegion(env, recvLength, 0, 1, &n);
		if (n >= 2 && n <= CHUNK + 2) {
			(*env)->GetByteArrayRegion(env, recv, 0, n, r);
			rc = ((r[n - 2] & 0xFF) << 8 | (r[n - 1] & 0xFF)) == sw && n - 2 == outlen ? 0 : ERR_INVALID_RESPONSECODE;
			if (rc == 0 && outlen > 0)
				memcpy(out, r, outlen);
		}
	}
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, cls);
	(*env)->DeleteLocalRef(env, send);
	(*env)->DeleteLocalRef(env, recv);
	(*env)->DeleteLocalRef(env, recvLength);
	return rc;
}

/* Reads len bytes of jpn-1-<file> from off: Set Length, Select Info, Read Info per chunk. */
static jint read_info(JNIEnv *env, jobject rd, int file, int off, int len, unsigned char *buf)
{
	jint rc = 0;
	int n;

	for (; len > 0 && rc == 0; off += n, len -= n, buf += n) {
		n = len > CHUNK ? CHUNK : len;
		unsigned char set_length[] = {0xC8, 0x32, 0x00, 0x00, 0x05, 0x08, 0x00, 0x00, n & 0xFF, n >> 8};
		unsigned char select_info[] = {0xCC, 0x00, 0x00, 0x00, 0x08, file & 0xFF, file >> 8, 0x01, 0x00,
				off & 0xFF, off >> 8, n & 0xFF, n >> 8};
		unsigned char read[] = {0xCC, 0x06, 0x00, 0x00, n & 0xFF};

		rc = command(env, rd, set_length, sizeof set_length, 0x9000, NULL, 0);
		if (rc == 0)
			rc = command(env, rd, select_info, sizeof select_info, 0x9000, NULL, 0);
		if (rc == 0)
			rc = command(env, rd, read, sizeof read, 0x9000, buf, n);
	}
	return rc;
}

/* Begins a transaction, selects the JPN application and reads the card type byte. */
static jint open_card(JNIEnv *env, jobject rd, unsigned char *type)
{
	static const unsigned char select[] = {0x00, 0xA4, 0x04, 0x00, 0x0A, 0xA0, 0x00, 0x00, 0x00, 0x74, 0x4A, 0x50, 0x4E, 0x00, 0x10};
	static const unsigned char response[] = {0x00, 0xC0, 0x00, 0x00, 0x05};
	unsigned char fci[5];
	jint rc;

	if (reader_call(env, rd, "beginTransaction") != 0)
		return ERR_LOCK_COMMAND;
	rc = command(env, rd, select, sizeof select, 0x6105, NULL, 0);
	if (rc == 0)
		rc = command(env, rd, response, sizeof response, 0x9000, fci, sizeof fci);
	if (rc == 0)
		rc = read_info(env, rd, 1, 0, 1, type);
	if (rc == 0 && *type != 'D' && *type != 'K')
		rc = ERR_INVALID_CARD;
	if (rc != 0)
		reader_call(env, rd, "endTransaction");
	return rc;
}

/* A field's value as a Java string (NULL for an empty BCD value). */
static jstring decode(JNIEnv *env, const struct field *f, const unsigned char *b)
{
	jchar text[0x100];
	char d[16], s[24];
	int i, k, n = 0, line, end, zero = 1;

	if (f->enc == 'a' || f->enc == 'm') {
		line = f->enc == 'm' ? 40 : f->len;
		for (i = 0; i < f->len; i += line) {
			for (end = i + line; end > i && (b[end - 1] == ' ' || b[end - 1] == 0); end--)
				;
			if (end > i && n > 0)
				text[n++] = '\n';
			for (k = i; k < end; k++)
				text[n++] = b[k];
		}
		return (*env)->NewString(env, text, n);
	}
	for (i = 0; i < f->len; i++) {
		d[2 * i] = '0' + (b[i] >> 4);
		d[2 * i + 1] = '0' + (b[i] & 0x0F);
		zero &= b[i] == 0;
	}
	d[2 * f->len] = 0;
	if (zero)
		return NULL;
	if (f->enc == 'p')
		return (*env)->NewStringUTF(env, d + 1);
	snprintf(s, sizeof s, f->enc == 'd' ? "%.4s-%.2s-%.2s" : "%.4s-%.2s-%.2s %.2s:%.2s:%.2s",
			d, d + 4, d + 6, d + 8, d + 10, d + 12);
	return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jobject JNICALL Java_com_calsanix_reader_myid_NativeMyID_nativeReadMyIDCard(JNIEnv *env, jclass self, jobject rd)
{
	unsigned char type = 0, b[0x96];
	jvalue args[COUNT(FIELDS)];
	char sig[COUNT(FIELDS) * 18 + 4] = "(";
	jint rc;
	int i, n = 0;
	jclass cls;
	jmethodID init;

	if (rd == NULL) {
		throw_myid(env, ERR_INVALID_PARAMETER, "Invalid reader");
		return NULL;
	}
	if ((rc = open_card(env, rd, &type)) != 0) {
		throw_myid(env, rc, "Unable to read card");
		return NULL;
	}
	for (i = 0; i < COUNT(FIELDS) && rc == 0; i++) {
		if (FIELDS[i].card != type)
			continue;
		if ((rc = read_info(env, rd, FIELDS[i].file, FIELDS[i].off, FIELDS[i].len, b)) == 0) {
			args[n++].l = decode(env, &FIELDS[i], b);
			strcat(sig, "Ljava/lang/String;");
		}
	}
	reader_call(env, rd, "endTransaction");
	if (rc != 0) {
		throw_myid(env, rc, "Unable to read card");
		return NULL;
	}
	strcat(sig, ")V");
	cls = (*env)->FindClass(env, type == 'D' ? "com/calsanix/reader/myid/MYKAD" : "com/calsanix/reader/myid/MYKID");
	if (cls == NULL || (init = (*env)->GetMethodID(env, cls, "<init>", sig)) == NULL)
		return NULL;
	return (*env)->NewObjectA(env, cls, init, args);
}

JNIEXPORT jbyteArray JNICALL Java_com_calsanix_reader_myid_NativeMyID_nativeReadMyKADPhoto(JNIEnv *env, jclass self, jobject rd)
{
	unsigned char type = 0, photo[PHOTO_MAX];
	int len = 0;
	jint rc;
	jbyteArray result = NULL;

	if (rd == NULL) {
		throw_myid(env, ERR_INVALID_PARAMETER, "Invalid reader");
		return NULL;
	}
	if ((rc = open_card(env, rd, &type)) != 0) {
		throw_myid(env, rc, "Unable to read photo");
		return NULL;
	}
	if (type == 'D' && (rc = read_info(env, rd, 2, 0, 2, photo)) == 0) {
		len = photo[0] | photo[1] << 8;
		if (len > PHOTO_MAX)
			rc = ERR_INVALID_CARD;
		else
			rc = read_info(env, rd, 2, 2, len, photo);
	}
	reader_call(env, rd, "endTransaction");
	if (rc != 0)
		throw_myid(env, rc, "Unable to read photo");
	else if (len > 0 && (result = (*env)->NewByteArray(env, len)) != NULL)
		(*env)->SetByteArrayRegion(env, result, 0, len, (const jbyte *) photo);
	return result;
}

JNIEXPORT jobject JNICALL Java_com_calsanix_reader_myid_NativeMyID_nativeVerifyFingerprint(JNIEnv *env, jclass self, jobject rd,
		jobject scanner, jint handcode, jint timeout)
{
	unsigned char type = 0, lengths[4], thumbs[2][THUMB_MAX];
	int len[2], i, n = 0;
	jint rc;
	jclass fpClass, bytes;
	jobjectArray templates;
	jbyteArray t;
	jobject fp;

	if (rd == NULL || scanner == NULL) {
		throw_myid(env, ERR_INVALID_PARAMETER, "Invalid reader or scanner");
		return NULL;
	}
	if (handcode < 0 || handcode > 2) {
		throw_myid(env, ERR_INVALID_HANDCODE_TYPE, "Invalid handcode");
		return NULL;
	}
	/* The thumbprints: right (AUTO, RIGHT) and left (AUTO, LEFT). A MyKid has none. */
	if ((rc = open_card(env, rd, &type)) == 0) {
		if (type != 'D' || (rc = read_info(env, rd, 3, 0, 4, lengths)) != 0)
			rc = ERR_INVALID_CARD;
		for (i = 0; i < 2 && rc == 0; i++) {
			len[i] = lengths[2 * i] | lengths[2 * i + 1] << 8;
			if (len[i] > THUMB_MAX || (handcode != 2 - i && read_info(env, rd, 3, 4 + i * THUMB_MAX, len[i], thumbs[i]) != 0))
				rc = ERR_INVALID_CARD;
		}
		reader_call(env, rd, "endTransaction");
	}
	if (rc != 0) {
		throw_myid(env, ERR_INVALID_CARD, "Unable to read thumbprints");
		return NULL;
	}
	bytes = (*env)->FindClass(env, "[B");
	fpClass = (*env)->FindClass(env, "com/calsanix/reader/myid/MyIDFP");
	if (bytes == NULL || fpClass == NULL ||
			(templates = (*env)->NewObjectArray(env, handcode == 0 ? 2 : 1, bytes, NULL)) == NULL ||
			(fp = (*env)->NewObject(env, fpClass, (*env)->GetMethodID(env, fpClass, "<init>", "()V"))) == NULL)
		return NULL;
	for (i = 0; i < 2; i++) {
		if (handcode == 2 - i)
			continue;
		if ((t = (*env)->NewByteArray(env, len[i])) == NULL)
			return NULL;
		(*env)->SetByteArrayRegion(env, t, 0, len[i], (const jbyte *) thumbs[i]);
		(*env)->SetObjectArrayElement(env, templates, n++, t);
	}
	if (!(*env)->CallBooleanMethod(env, scanner, (*env)->GetMethodID(env, (*env)->FindClass(env, READERS_PKG "FPScanner"),
			"initScanner", "()Z")) || (*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		throw_myid(env, ERR_ESTABLISH_FINGERPRINT, "Fingerprint scanner not ready");
		return NULL;
	}
	rc = (*env)->CallIntMethod(env, scanner, (*env)->GetMethodID(env, (*env)->FindClass(env, READERS_PKG "FPScanner"),
			"verifyFingerprint", "([[BILcom/calsanix/reader/myid/MyIDFP;)I"), templates, timeout, fp);
	if ((*env)->ExceptionCheck(env) || rc == 0)
		return rc == 0 ? fp : NULL;
	switch (rc & 0xFFF) {	/* FPScanner.ERR_FP_BIT_MASK */
	case 0x104:		/* ERR_FP_SCAN_TIMEOUT */
		throw_myid(env, ERR_FINGERPRINT_TIMEOUT, "Fingerprint scan timeout");
		break;
	case 0x101:		/* ERR_FP_NOT_INIT */
		throw_myid(env, ERR_ESTABLISH_FINGERPRINT, "Fingerprint scanner not ready");
		break;
	default:		/* ERR_FP_VERIFY_FINGERPRINT and the rest */
		throw_myid(env, ERR_INVALID_FINGERPRINT, "Fingerprint does not match");
	}
	return NULL;
}

/* The licence check: no licence key exists, so every licence is refused. */
JNIEXPORT jint JNICALL Java_com_calsanix_reader_myid_License_isValidDevice(JNIEnv *env, jobject self, jobject info,
		jobject device, jobject scanner)
{
	jstring license = NULL;

	if (info != NULL)
		license = (*env)->CallObjectMethod(env, info,
				(*env)->GetMethodID(env, (*env)->GetObjectClass(env, info), "getLicenseStr", "()Ljava/lang/String;"));
	if ((*env)->ExceptionCheck(env))
		return ERR_INVALID_LICENSE;
	if (license == NULL || (*env)->GetStringLength(env, license) == 0)
		throw_myid(env, ERR_INVALID_LICENSE, "Invalid license");
	return ERR_INVALID_LICENSE;
}
