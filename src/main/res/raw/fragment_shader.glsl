precision mediump float;

varying vec2 vTexCoord;
uniform sampler2D yTexture;
uniform sampler2D uTexture;
uniform sampler2D vTexture;

void main() {
    // BT.601, limited range (Y 16..235, UV 16..240).
    float y = 1.164 * (texture2D(yTexture, vTexCoord).r - 0.0625);
    float u = texture2D(uTexture, vTexCoord).r - 0.5;
    float v = texture2D(vTexture, vTexCoord).r - 0.5;
    gl_FragColor = vec4(y + 1.596 * v,
                        y - 0.391 * u - 0.813 * v,
                        y + 2.018 * u,
                        1.0);
}
