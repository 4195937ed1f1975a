// Four-colour gradient for FrontlinePainter's "full" mode. An Android build compiles it into
// raw/quadgrad and generates ScriptC_quadgrad.java, whose export indexes follow the order of the
// globals below.
#pragma version(1)
#pragma rs java_package_name(com.brilavio.brashpad.painter)

// Size of the output in pixels
float width;
float height;

// Corner colours as RGB in 0..1: p0 top-left, p1 top-right, p2 bottom-left, p3 bottom-right
float3 p0;
float3 p1;
float3 p2;
float3 p3;

// xorshift128 state, advanced by every draw. Kernel invocations run in parallel and share it
// without locking, so a draw may now and then be repeated or lost; dithering noise can afford that.
uint32_t r0 = 1714808270;
uint32_t r1 = 331285103;
uint32_t r2 = 1126325081;
uint32_t r3 = 990057680;

// Marsaglia's xorshift128: shifts the state along by one word and returns the new last word.
static uint32_t xorshift128(void) {
    uint32_t t = r0 ^ (r0 << 11);
    r0 = r1;
    r1 = r2;
    r2 = r3;
    r3 = r3 ^ (r3 >> 19) ^ t ^ (t >> 8);
    return r3;
}

// Random offset in [0, 1), from the top 24 bits of a draw
static float dither(void) {
    return (xorshift128() >> 8) * (1.0f / 16777216.0f);
}

uchar4 RS_KERNEL gradGen(uint32_t x, uint32_t y) {
    // Blends along the top and bottom edges by x, then between those two by y.
    float fx = (float) x / width;
    float fy = (float) y / height;
    float3 c = mix(mix(p0, p1, fx), mix(p2, p3, fx), fy);
    // Adding less than one 8-bit step before truncating rounds each channel up with a chance equal
    // to its fraction, which hides banding in slow gradients. The clamp catches float rounding at
    // the top end.
    float3 d = {dither(), dither(), dither()};
    uchar4 out;
    out.rgb = convert_uchar3(clamp(c * 255.0f + d, 0.0f, 255.0f));
    out.a = 255;
    return out;
}
