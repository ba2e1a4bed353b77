/*
 * Stand-in for the Windows keyhook library (keyhook64.dll) that blocks keyboard and mouse input
 * in the user's session. Built as libkeyhook64.so for JNA on Linux: it blocks nothing, it keeps
 * the lock state that LockInput sets and IsBlocked reports, and prints each allowed message id.
 * BOOL and DWORD are 32-bit values, as the W32API type mapper passes them.
 */
#include <stdio.h>

static int blocked = 0;

int LockInput(int block)
{
    blocked = block != 0;
    return 1;
}

int IsBlocked(void)
{
    return blocked;
}

void AllowKeyboardEvent(unsigned int keyboardMessage)
{
    fprintf(stderr, "keyhook: allow keyboard message 0x%X\n", keyboardMessage);
    fflush(stderr);
}

void AllowMouseEvent(unsigned int mouseMessage)
{
    fprintf(stderr, "keyhook: allow mouse message 0x%X\n", mouseMessage);
    fflush(stderr);
}
