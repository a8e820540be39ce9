/* The app's own native logic: link parameters (one connection) and the list of recent connections,
 * kept in RecentConnections.fhbin in the app's files folder. That file holds the list's
 * secure-field key, then each entry's saved string after its length. */
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "link_parameters.h"

#define KEY_LENGTH 16

typedef struct {
    char *folder;
    unsigned char key[KEY_LENGTH];
    int count;
    LinkParams **entries;
} ConnectionList;

#define LIST(handle) ((ConnectionList *)(intptr_t)(handle))

char *javaString(JNIEnv *env, jstring string) {
    if (string == NULL)
        return strdup("");
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return copy;
}

/* Hands a C string to Java and frees it. */
static jstring toJava(JNIEnv *env, char *string) {
    jstring result = (*env)->NewStringUTF(env, string);
    free(string);
    return result;
}

void setField(char **field, char *value) {
    free(*field);
    *field = value;
}

/* The password is XORed with the key and written as hex. */
static char *encipher(const unsigned char *key, size_t keyLength, const char *plain) {
    size_t length = strlen(plain);
    char *hex = malloc(length * 2 + 1);
    for (size_t i = 0; i < length; i++)
        sprintf(hex + 2 * i, "%02x", (unsigned char)plain[i] ^ key[i % keyLength]);
    hex[length * 2] = 0;
    return hex;
}

static char *decipher(const unsigned char *key, size_t keyLength, const char *hex) {
    size_t length = strlen(hex) / 2;
    char *plain = malloc(length + 1);
    for (size_t i = 0; i < length; i++) {
        unsigned int byte = 0;
        sscanf(hex + 2 * i, "%2x", &byte);
        plain[i] = (char)(byte ^ key[i % keyLength]);
    }
    plain[length] = 0;
    return plain;
}

static LinkParams *newParams(void) {
    LinkParams *params = malloc(sizeof *params);
    params->name = strdup("");
    params->server = strdup("");
    params->user = strdup("");
    params->password = strdup("");
    return params;
}

static void freeParams(LinkParams *params) {
    free(params->name);
    free(params->server);
    free(params->user);
    free(params->password);
    free(params);
}

static LinkParams *assignParams(LinkParams *to, const LinkParams *from) {
    setField(&to->name, strdup(from->name));
    setField(&to->server, strdup(from->server));
    setField(&to->user, strdup(from->user));
    setField(&to->password, strdup(from->password));
    return to;
}

/* The saved string: name;Server=server;User=user;Pass=enciphered password */
static char *saveToString(const LinkParams *params) {
    char *saved;
    if (asprintf(&saved, "%s;Server=%s;User=%s;Pass=%s", params->name, params->server,
                 params->user, params->password) < 0)
        return strdup("");
    return saved;
}

static int keyIs(const char *start, const char *equals, const char *key) {
    return (size_t)(equals - start) == strlen(key) && strncmp(start, key, equals - start) == 0;
}

static void loadFromString(LinkParams *params, const char *saved) {
    const char *field = strchr(saved, ';');
    setField(&params->name, strndup(saved, field ? (size_t)(field - saved) : strlen(saved)));
    while (field != NULL) {
        const char *start = field + 1;
        field = strchr(start, ';');
        size_t length = field ? (size_t)(field - start) : strlen(start);
        const char *equals = memchr(start, '=', length);
        if (equals == NULL)
            continue;
        char **target = keyIs(start, equals, "Server") ? &params->server
                        : keyIs(start, equals, "User") ? &params->user
                        : keyIs(start, equals, "Pass") ? &params->password : NULL;
        if (target != NULL)
            setField(target, strndup(equals + 1, length - (equals + 1 - start)));
    }
}

static ConnectionList *newList(const char *folder) {
    ConnectionList *list = calloc(1, sizeof *list);
    list->folder = strdup(folder);
    return list;
}

/* A new list's secure-field key: random bytes. */
static void makeKey(ConnectionList *list) {
    FILE *random = fopen("/dev/urandom", "rb");
    if (random != NULL) {
        if (fread(list->key, 1, KEY_LENGTH, random) != KEY_LENGTH)
            memset(list->key, 0, KEY_LENGTH);
        fclose(random);
    }
}

static FILE *openListFile(const ConnectionList *list, const char *mode) {
    char *path;
    if (asprintf(&path, "%s/RecentConnections.fhbin", list->folder) < 0)
        return NULL;
    FILE *file = fopen(path, mode);
    free(path);
    return file;
}

static void writeList(const ConnectionList *list) {
    FILE *file = openListFile(list, "wb");
    if (file == NULL)
        return;
    fwrite(list->key, 1, KEY_LENGTH, file);
    for (int i = 0; i < list->count; i++) {
        char *saved = saveToString(list->entries[i]);
        uint32_t length = (uint32_t)strlen(saved);
        fwrite(&length, sizeof length, 1, file);
        fwrite(saved, 1, length, file);
        free(saved);
    }
    fclose(file);
}

static void insertAt(ConnectionList *list, int index, LinkParams *params) {
    list->entries = realloc(list->entries, (list->count + 1) * sizeof *list->entries);
    memmove(list->entries + index + 1, list->entries + index,
            (list->count - index) * sizeof *list->entries);
    list->entries[index] = params;
    list->count++;
}

static void removeAt(ConnectionList *list, int index) {
    list->count--;
    memmove(list->entries + index, list->entries + index + 1,
            (list->count - index) * sizeof *list->entries);
}

JNIEXPORT jlong JNICALL Java_com_ixtefen_fernhillscada_LinkParameters_nativeNew(JNIEnv *env, jobject self) {
    return (jlong)(intptr_t)newParams();
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_LinkParameters_nativeFree(JNIEnv *env, jobject self, jlong handle) {
    freeParams(LINK_PARAMS(handle));
}

JNIEXPORT jstring JNICALL Java_com_ixtefen_fernhillscada_LinkParameters_nativeSaveToString(JNIEnv *env, jobject self, jlong handle) {
    return toJava(env, saveToString(LINK_PARAMS(handle)));
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_LinkParameters_nativeLoadFromString(JNIEnv *env, jobject self, jlong handle, jstring connectString) {
    char *saved = javaString(env, connectString);
    loadFromString(LINK_PARAMS(handle), saved);
    free(saved);
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_LinkParameters_nativeSetLinkParameters(JNIEnv *env, jobject self, jlong handle, jlong recentList,
        jstring linkName, jstring linkServer, jstring linkUser, jstring linkPassword) {
    LinkParams *params = LINK_PARAMS(handle);
    char *password = javaString(env, linkPassword);
    setField(&params->name, javaString(env, linkName));
    setField(&params->server, javaString(env, linkServer));
    setField(&params->user, javaString(env, linkUser));
    setField(&params->password, encipher(LIST(recentList)->key, KEY_LENGTH, password));
    free(password);
}

JNIEXPORT jstring JNICALL Java_com_ixtefen_fernhillscada_LinkParameters_nativeGetConnectionNameString(JNIEnv *env, jobject self, jlong handle) {
    return (*env)->NewStringUTF(env, LINK_PARAMS(handle)->name);
}

JNIEXPORT jstring JNICALL Java_com_ixtefen_fernhillscada_LinkParameters_nativeGetDisplayString(JNIEnv *env, jobject self, jlong handle) {
    LinkParams *params = LINK_PARAMS(handle);
    return (*env)->NewStringUTF(env, *params->name ? params->name : params->server);
}

JNIEXPORT jstring JNICALL Java_com_ixtefen_fernhillscada_LinkParameters_nativeGetIPAddressOrNodeNameString(JNIEnv *env, jobject self, jlong handle) {
    return (*env)->NewStringUTF(env, LINK_PARAMS(handle)->server);
}

JNIEXPORT jstring JNICALL Java_com_ixtefen_fernhillscada_LinkParameters_nativeGetPasswordString(JNIEnv *env, jobject self, jlong handle, jlong recentList) {
    return toJava(env, decipher(LIST(recentList)->key, KEY_LENGTH, LINK_PARAMS(handle)->password));
}

JNIEXPORT jstring JNICALL Java_com_ixtefen_fernhillscada_LinkParameters_nativeGetUserNameString(JNIEnv *env, jobject self, jlong handle) {
    return (*env)->NewStringUTF(env, LINK_PARAMS(handle)->user);
}

/* Reads the list in the folder, or makes a new one with a new key and writes it at once. */
JNIEXPORT jlong JNICALL Java_com_ixtefen_fernhillscada_RecentConnectionList_nativeLoad(JNIEnv *env, jobject self, jstring filesDirectory) {
    char *folder = javaString(env, filesDirectory);
    ConnectionList *list = newList(folder);
    free(folder);
    FILE *file = openListFile(list, "rb");
    if (file != NULL && fread(list->key, 1, KEY_LENGTH, file) == KEY_LENGTH) {
        uint32_t length;
        while (fread(&length, sizeof length, 1, file) == 1) {
            char *saved = malloc(length + 1);
            if (fread(saved, 1, length, file) != length) {
                free(saved);
                break;
            }
            saved[length] = 0;
            LinkParams *params = newParams();
            loadFromString(params, saved);
            free(saved);
            insertAt(list, list->count, params);
        }
    } else {
        makeKey(list);
        writeList(list);
    }
    if (file != NULL)
        fclose(file);
    return (jlong)(intptr_t)list;
}

/* Takes over the old list: its saved strings one a line, their passwords enciphered with the key
 * in the key file. The new list is made in the same folder, with a new key. */
JNIEXPORT jlong JNICALL Java_com_ixtefen_fernhillscada_RecentConnectionList_nativeLoadOldAndroidList(JNIEnv *env, jobject self,
        jstring secureFieldKeyPath, jstring previousConnectionsPath) {
    char *keyPath = javaString(env, secureFieldKeyPath);
    char *listPath = javaString(env, previousConnectionsPath);
    FILE *keyFile = fopen(keyPath, "rb");
    FILE *listFile = fopen(listPath, "r");
    unsigned char oldKey[256];
    size_t oldKeyLength = keyFile ? fread(oldKey, 1, sizeof oldKey, keyFile) : 0;
    ConnectionList *list = NULL;
    if (listFile != NULL && oldKeyLength > 0) {
        char *slash = strrchr(listPath, '/');
        if (slash != NULL)
            *slash = 0;
        list = newList(slash ? listPath : ".");
        makeKey(list);
        char *line = NULL;
        size_t size = 0;
        while (getline(&line, &size, listFile) > 0) {
            line[strcspn(line, "\r\n")] = 0;
            if (*line == 0)
                continue;
            LinkParams *params = newParams();
            loadFromString(params, line);
            char *password = decipher(oldKey, oldKeyLength, params->password);
            setField(&params->password, encipher(list->key, KEY_LENGTH, password));
            free(password);
            insertAt(list, list->count, params);
        }
        free(line);
        writeList(list);
    }
    if (keyFile != NULL)
        fclose(keyFile);
    if (listFile != NULL)
        fclose(listFile);
    free(keyPath);
    free(listPath);
    return (jlong)(intptr_t)list;
}

/* Puts a copy at the top. An entry for the same server and user is replaced and moved to the top
 * instead, and then false is returned. */
JNIEXPORT jboolean JNICALL Java_com_ixtefen_fernhillscada_RecentConnectionList_nativeAddConnection(JNIEnv *env, jobject self, jlong handle,
        jlong nativeParameterHandle) {
    ConnectionList *list = LIST(handle);
    const LinkParams *added = LINK_PARAMS(nativeParameterHandle);
    jboolean inserted = JNI_TRUE;
    LinkParams *entry = NULL;
    for (int i = 0; i < list->count && entry == NULL; i++) {
        if (strcmp(list->entries[i]->server, added->server) == 0
                && strcmp(list->entries[i]->user, added->user) == 0) {
            entry = list->entries[i];
            removeAt(list, i);
            inserted = JNI_FALSE;
        }
    }
    insertAt(list, 0, assignParams(entry ? entry : newParams(), added));
    writeList(list);
    return inserted;
}

JNIEXPORT jint JNICALL Java_com_ixtefen_fernhillscada_RecentConnectionList_nativeGetCount(JNIEnv *env, jobject self, jlong handle) {
    return LIST(handle)->count;
}

/* The entry's own handle: the Java wrapper borrows it. */
JNIEXPORT jlong JNICALL Java_com_ixtefen_fernhillscada_RecentConnectionList_nativeGetLinkParameters(JNIEnv *env, jobject self, jlong handle, jint index) {
    return (jlong)(intptr_t)LIST(handle)->entries[index];
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_RecentConnectionList_nativeRemoveConnection(JNIEnv *env, jobject self, jlong handle, jint index) {
    ConnectionList *list = LIST(handle);
    LinkParams *removed = list->entries[index];
    removeAt(list, index);
    freeParams(removed);
    writeList(list);
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_RecentConnectionList_nativeUpdateConnection(JNIEnv *env, jobject self, jlong handle, jint index,
        jlong nativeParameterHandle) {
    ConnectionList *list = LIST(handle);
    assignParams(list->entries[index], LINK_PARAMS(nativeParameterHandle));
    writeList(list);
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_RecentConnectionList_nativeFree(JNIEnv *env, jobject self, jlong handle) {
    ConnectionList *list = LIST(handle);
    for (int i = 0; i < list->count; i++)
        freeParams(list->entries[i]);
    free(list->entries);
    free(list->folder);
    free(list);
}
