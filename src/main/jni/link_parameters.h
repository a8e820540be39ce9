/* One connection's link parameters as the app's native code keeps them. The engine reads a link's
 * server and name from the handle that Java holds through this header. */
#ifndef LINK_PARAMETERS_H
#define LINK_PARAMETERS_H

#include <jni.h>
#include <stdint.h>

typedef struct {
    char *name;
    char *server;
    char *user;
    char *password; /* hex of the password enciphered with a connection list's secure-field key */
} LinkParams;

#define LINK_PARAMS(handle) ((LinkParams *)(intptr_t)(handle))

/* A Java string as a new C string; null gives the empty string. */
char *javaString(JNIEnv *env, jstring string);

/* Frees the string in the field and puts the value in its place. */
void setField(char **field, char *value);

#endif
