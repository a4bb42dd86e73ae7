// Stand-in for authlib's GameProfile (part of the host, which can't be had here).
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {}
